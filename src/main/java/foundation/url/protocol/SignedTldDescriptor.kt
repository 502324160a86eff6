/*
 * Builds, serialises and checks Ed25519-signed descriptors for a top-level name. create signs the
 * canonical payload of the fields with a HierarchicalSigningKey, toJson and fromJson carry the
 * fields and signature as JSON, and verifiesWith rebuilds the payload from the current fields and
 * checks the stored signature against a given public key.
 */
package foundation.url.protocol

import org.json.JSONArray
import org.json.JSONObject

data class SignedTldDescriptor(
    val tld: String,
    val mode: NameDelegationMode,
    val childAuthorityPublicKeys: List<String> = emptyList(),
    val authorizedPeerIds: List<String> = emptyList(),
    val version: Long = 1L,
    val signatureBase64: String
) {
    /**
     * This positional overload has no version, so a call that passes the signature fifth still
     * compiles; it fixes the version at 1.
     */
    constructor(
        tld: String,
        mode: NameDelegationMode,
        childAuthorityPublicKeys: List<String> = emptyList(),
        authorizedPeerIds: List<String> = emptyList(),
        signatureBase64: String
    ) : this(tld, mode, childAuthorityPublicKeys, authorizedPeerIds, 1L, signatureBase64)

    /**
     * Every field except the signature feeds the payload, so this is both what create signs and
     * what verifiesWith checks.
     */
    fun canonicalPayload(): String =
        canonicalTldPayload(
            tld = tld,
            mode = mode,
            childAuthorityPublicKeys = childAuthorityPublicKeys,
            authorizedPeerIds = authorizedPeerIds,
            version = version
        )

    /**
     * The signature is checked against the fields as they stand now, not as they were when signed.
     */
    fun verifiesWith(publicKeyBase64: String): Boolean =
        verifyEd25519(publicKeyBase64, canonicalPayload(), signatureBase64)

    fun toJson(): JSONObject =
        JSONObject().apply {
            put("tld", tld)
            // The mode is stored by enum name, which fromJson reads back with valueOf; an unknown
            // name throws IllegalArgumentException.
            put("mode", mode.name)
            put("childAuthorityPublicKeys", JSONArray(childAuthorityPublicKeys))
            put("authorizedPeerIds", JSONArray(authorizedPeerIds))
            put("version", version)
            put("signatureBase64", signatureBase64)
        }

    companion object {
        fun create(
            tld: String,
            mode: NameDelegationMode,
            childAuthorityPublicKeys: List<String> = emptyList(),
            authorizedPeerIds: List<String> = emptyList(),
            version: Long = 1L,
            signer: HierarchicalSigningKey
        ): SignedTldDescriptor {
            // The payload is built from the same arguments that are passed to the constructor
            // below, so canonicalPayload on the result reproduces what was signed.
            val payload = canonicalTldPayload(
                tld = tld,
                mode = mode,
                childAuthorityPublicKeys = childAuthorityPublicKeys,
                authorizedPeerIds = authorizedPeerIds,
                version = version
            )
            return SignedTldDescriptor(
                tld = tld,
                mode = mode,
                childAuthorityPublicKeys = childAuthorityPublicKeys,
                authorizedPeerIds = authorizedPeerIds,
                version = version,
                signatureBase64 = signer.sign(payload)
            )
        }

        fun fromJson(json: JSONObject): SignedTldDescriptor {
            val tld = json.getString("tld")
            val mode = NameDelegationMode.valueOf(json.getString("mode"))
            val childAuthorityPublicKeys = jsonArrayToStrings(json.optJSONArray("childAuthorityPublicKeys"))
            val authorizedPeerIds = jsonArrayToStrings(json.optJSONArray("authorizedPeerIds"))
            // An absent version is read as 0, not the constructor default of 1, so the signature
            // is then checked against version 0.
            val version = json.optLong("version", 0L)
            val signatureBase64 = json.getString("signatureBase64")

            return SignedTldDescriptor(
                tld = tld,
                mode = mode,
                childAuthorityPublicKeys = childAuthorityPublicKeys,
                authorizedPeerIds = authorizedPeerIds,
                version = version,
                signatureBase64 = signatureBase64
            )
        }
    }
}
