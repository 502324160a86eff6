/*
 * Represents a signed record in which a parent name delegates one child segment, in a given mode,
 * to listed authority keys and peer ids. The `create` function builds the canonical payload from
 * the fields, signs it and stores the signature. The `verifiesWithAny` function rebuilds that
 * payload and checks the stored signature against candidate keys. The `toJson` and `fromJson`
 * functions carry every field, including the signature, through JSON.
 */
package foundation.url.protocol

import org.json.JSONArray
import org.json.JSONObject

/**
 * Signed parent-to-child delegation for a hierarchical name space.
 */
data class SignedNameDelegationDescriptor(
    val parentName: String,
    val childSegment: String,
    val mode: NameDelegationMode,
    val childAuthorityPublicKeys: List<String> = emptyList(),
    val authorizedPeerIds: List<String> = emptyList(),
    val version: Long = 1L,
    val signatureBase64: String
) {
    /**
     * Omits `version` so that `signatureBase64` can be passed as the sixth positional argument;
     * `version` is then fixed at 1.
     */
    constructor(
        parentName: String,
        childSegment: String,
        mode: NameDelegationMode,
        childAuthorityPublicKeys: List<String> = emptyList(),
        authorizedPeerIds: List<String> = emptyList(),
        signatureBase64: String
    ) : this(parentName, childSegment, mode, childAuthorityPublicKeys, authorizedPeerIds, 1L, signatureBase64)

    /**
     * An empty or blank parent yields the bare segment; otherwise the parts are dot-joined, so
     * parent "a.b" and child "c" give "a.b.c".
     */
    val fullName: String get() = if (parentName.isBlank()) childSegment else "$parentName.$childSegment"

    fun canonicalPayload(): String {
        // Covers every field except the signature itself, so changing any signed field makes an
        // existing signature fail to verify.
        return canonicalDelegationPayload(
            parentName = parentName,
            childSegment = childSegment,
            mode = mode,
            childAuthorityPublicKeys = childAuthorityPublicKeys,
            authorizedPeerIds = authorizedPeerIds,
            version = version
        )
    }

    fun verifiesWithAny(publicKeysBase64: Collection<String>): Boolean {
        val payload = canonicalPayload()
        // Stops at the first key that verifies; an empty key collection returns false.
        return publicKeysBase64.any { key -> verifyEd25519(key, payload, signatureBase64) }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("parentName", parentName)
        put("childSegment", childSegment)
        // Stores the enum name, which `fromJson` maps back through `valueOf`.
        put("mode", mode.name)
        put("childAuthorityPublicKeys", JSONArray(childAuthorityPublicKeys))
        put("authorizedPeerIds", JSONArray(authorizedPeerIds))
        put("version", version)
        put("signatureBase64", signatureBase64)
    }

    companion object {
        fun create(
            parentName: String,
            childSegment: String,
            mode: NameDelegationMode,
            childAuthorityPublicKeys: List<String> = emptyList(),
            authorizedPeerIds: List<String> = emptyList(),
            version: Long = 1L,
            signer: HierarchicalSigningKey
        ): SignedNameDelegationDescriptor {
            // Built from the same arguments as `canonicalPayload()`, so verification recomputes
            // the identical payload.
            val payload = canonicalDelegationPayload(
                parentName = parentName,
                childSegment = childSegment,
                mode = mode,
                childAuthorityPublicKeys = childAuthorityPublicKeys,
                authorizedPeerIds = authorizedPeerIds,
                version = version
            )
            return SignedNameDelegationDescriptor(
                parentName = parentName,
                childSegment = childSegment,
                mode = mode,
                childAuthorityPublicKeys = childAuthorityPublicKeys,
                authorizedPeerIds = authorizedPeerIds,
                version = version,
                signatureBase64 = signer.sign(payload)
            )
        }

        /**
         * Throws if `parentName`, `childSegment`, `mode` or `signatureBase64` is absent, or if
         * `mode` names no constant. A missing `version` reads as 0 rather than 1, and that value
         * enters the verified payload.
         */
        fun fromJson(json: JSONObject): SignedNameDelegationDescriptor = SignedNameDelegationDescriptor(
            parentName = json.getString("parentName"),
            childSegment = json.getString("childSegment"),
            mode = NameDelegationMode.valueOf(json.getString("mode")),
            childAuthorityPublicKeys = jsonArrayToStrings(json.optJSONArray("childAuthorityPublicKeys")),
            authorizedPeerIds = jsonArrayToStrings(json.optJSONArray("authorizedPeerIds")),
            version = json.optLong("version", 0L),
            signatureBase64 = json.getString("signatureBase64")
        )
    }
}
