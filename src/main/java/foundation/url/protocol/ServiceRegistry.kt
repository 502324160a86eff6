package foundation.url.protocol

import io.libp2p.etc.encode.Base58
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Service Registry for URL Service Discovery
 *
 * Maintains a registry of services and their authorized peers on the local device.
 * Each service has a URL (scheme://identifier) and a list of authorized peer public keys.
 *
 * Example:
 * - vpn.macvm-ai.aiptyapi: AI CLI PTY service on MacVM
 * - helloworld: Demo service that returns "Hello World"
 */
object ServiceRegistry {
    /**
     * Service metadata including authorized peers and service information
     */
    data class ServiceMetadata(
        val serviceUrl: String,                    // Full URL: url://identifier
        val serviceIdentifier: String,             // URL identifier part
        val authorizedPublicKeys: List<String>,    // Base64-encoded Ed25519 public keys
        val description: String,                   // Human-readable description
        val interfaceType: String,                 // Expected interface (e.g., "kotlin.String")
        val protocolVersion: String = "1.0.0",    // Service protocol version
        val certificateChainPem: String? = null    // Optional certificate chain (PEM format)
    ) {
        // Cache authorized peer IDs for efficient lookup (computed from public keys)
        // Note: Wildcard "*" is only allowed for helloworld service (demo for guest users)
        internal val authorizedPeerIds: Set<String> by lazy {
            // Computed once, on the first peer ID check. A key that fails to decode, including the
            // literal "*", is dropped here, so it can never match a peer ID.
            authorizedPublicKeys.mapNotNull { publicKeyBase64 ->
                try {
                    computePeerIdFromPublicKey(publicKeyBase64)
                } catch (e: Exception) {
                    // Ignore malformed public keys
                    null
                }
            }.toSet()
        }

        /**
         * Check if a peer public key is authorized to access this service
         */
        fun isAuthorizedPeer(peerPublicKeyBase64: String): Boolean {
            // This is an exact string match on the stored Base64 text, so no decoding is done. A
            // key written in a different but equivalent Base64 form will not match.
            return authorizedPublicKeys.contains(peerPublicKeyBase64)
        }

        /**
         * Check if a peer ID is authorized to access this service.
         *
         * Wildcard "*" is ONLY allowed for helloworld service (demo service for guest users).
         * All other services require explicit peer authorization.
         *
         * @param peerId The peer ID to check authorization for
         * @return true if the peer is authorized, false otherwise
         */
        fun isAuthorizedPeerId(peerId: String): Boolean {
            // Wildcard is ONLY allowed for helloworld service
            if (authorizedPublicKeys.contains("*") && serviceIdentifier in wildcardAllowedServiceIdentifiers) {
                return true
            }
            // Peer IDs are compared against identity-multihash IDs derived from the keys, not
            // against the raw Base64 strings.
            return authorizedPeerIds.contains(peerId)
        }

        private fun computePeerIdFromPublicKey(publicKeyBase64: String): String {
            // Decode from base64 and compute peer ID using multihash format:
            // multihash = varint(hash_function) || varint(digest_length) || digest
            // For identity hash: hash_function = 0x00, digest_length = key_length
            val publicKeyData = Base64.getDecoder().decode(publicKeyBase64)
            // The two extra bytes hold the hash-function code and the digest length that precede
            // the key bytes.
            val multihashBytes = ByteArray(2 + publicKeyData.size)
            multihashBytes[0] = 0x00  // identity hash function
            // The length is written as a single byte. For example, a 32-byte key gives 0x00, 0x20
            // and then the 32 key bytes, 34 bytes in total, before Base58 encoding.
            multihashBytes[1] = publicKeyData.size.toByte()  // digest length
            System.arraycopy(publicKeyData, 0, multihashBytes, 2, publicKeyData.size)
            return Base58.encode(multihashBytes)
        }

        /**
         * Convert to JSON for storage/transmission
         */
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put("serviceUrl", serviceUrl)
                put("serviceIdentifier", serviceIdentifier)
                // org.json stores the list as a JSON array, which is the shape fromJson reads back
                // with getJSONArray.
                put("authorizedPublicKeys", authorizedPublicKeys)
                put("description", description)
                put("interfaceType", interfaceType)
                put("protocolVersion", protocolVersion)
                // The key is omitted when there is no chain, so fromJson's optString fallback
                // yields null on the way back.
                if (certificateChainPem != null) {
                    put("certificateChainPem", certificateChainPem)
                }
            }
        }

        companion object {
            /**
             * Create from JSON
             */
            fun fromJson(json: JSONObject): ServiceMetadata {
                // This throws JSONException if the array is missing. The other required string
                // fields behave the same way. Only protocolVersion and certificateChainPem are
                // optional.
                val keysArray = json.getJSONArray("authorizedPublicKeys")
                val keys = mutableListOf<String>()
                for (i in 0 until keysArray.length()) {
                    keys.add(keysArray.getString(i))
                }

                return ServiceMetadata(
                    serviceUrl = json.getString("serviceUrl"),
                    serviceIdentifier = json.getString("serviceIdentifier"),
                    authorizedPublicKeys = keys,
                    description = json.getString("description"),
                    interfaceType = json.getString("interfaceType"),
                    protocolVersion = json.optString("protocolVersion", "1.0.0"),
                    certificateChainPem = json.optString("certificateChainPem", null)
                )
            }
        }
    }

    /**
     * Service registry entries
     */
    private val services = mapOf(
        // AI CLI PTY API service on MacVM
        "vpn.macvm-ai.aiptyapi" to ServiceMetadata(
            serviceUrl = "url://vpn.macvm-ai.aiptyapi/",
            serviceIdentifier = "vpn.macvm-ai.aiptyapi",
            authorizedPublicKeys = listOf(
                "MCowBQYDK2VwAyEAqN7KrTgqVWkVWbKyqZ3mHLKZ3GZJE2+dP8nJ5SXZS1A=",
                "MCowBQYDK2VwAyEAkM3xJrB2VnKzqH7mNLPZ4HZJF3+eQ9oK6TYZR2AS2B="
            ),
            description = "AI CLI PTY API service providing terminal emulation for AI backends",
            interfaceType = "tools.kotlin.aicligui.pty.AiCliPty"
        ),

        // Hello World demo service - returns "Hello World" string
        // Wildcard "*" allowed for guest/demo access
        "helloworld" to ServiceMetadata(
            serviceUrl = "url://helloworld/",
            serviceIdentifier = "helloworld",
            authorizedPublicKeys = listOf("*"),  // Wildcard allowed for demo service
            description = "Sample service that returns 'Hello World' string",
            interfaceType = "kotlin.String"
        )
    )

    /**
     * Service identifiers that allow wildcard "*" authorization.
     * Only these services can be accessed by guest users without explicit peer authorization.
     */
    private val wildcardAllowedServiceIdentifiers = setOf("helloworld")

    /**
     * Get metadata for a service by its identifier
     */
    fun getServiceMetadata(serviceIdentifier: String): ServiceMetadata? {
        return services[serviceIdentifier]
    }

    /**
     * Get metadata for a service by its full URL
     * Example: url://vpn.macvm-ai.aiptyapi/ → ServiceMetadata
     */
    fun getServiceMetadataByUrl(serviceUrl: String): ServiceMetadata? {
        // A URL whose identifier is not a map key yields null, the same as a malformed URL.
        val identifier = parseServiceIdentifier(serviceUrl) ?: return null
        return services[identifier]
    }

    /**
     * Check if a peer is authorized to access a service
     */
    fun isPeerAuthorized(serviceIdentifier: String, peerId: String): Boolean {
        // An unknown service is always denied, whatever the peer.
        val metadata = services[serviceIdentifier] ?: return false
        return metadata.isAuthorizedPeerId(peerId)
    }

    /**
     * Get all registered service identifiers
     */
    fun getAllServiceIdentifiers(): Set<String> {
        // This returns the keys of the registry's own read-only map. Callers cannot add services
        // through it.
        return services.keys
    }

    /**
     * Get all service metadata
     */
    fun getAllServices(): Collection<ServiceMetadata> {
        return services.values
    }

    /**
     * Parse service identifier from URL
     * Example: url://vpn.macvm-ai.aiptyapi/ → vpn.macvm-ai.aiptyapi
     * Example: url://vpn.macvm-ai.aiptyapi/pty/list → vpn.macvm-ai.aiptyapi
     */
    private fun parseServiceIdentifier(url: String): String? {
        // The scheme check is case-sensitive. Any other scheme returns null without a map lookup.
        if (!url.startsWith("url://")) return null

        val withoutScheme = url.removePrefix("url://")
        val identifier = withoutScheme.split("/").firstOrNull()

        return identifier?.takeIf { it.isNotBlank() }
    }
}
