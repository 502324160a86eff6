/*
 * Builds the canonical text payloads signed for TLD and name-delegation descriptors, checks
 * Ed25519 signatures over them, and parses dotted service identifiers. Signer and verifier must
 * build byte-identical payloads, so fields appear in a fixed order separated by newlines and lists
 * are sorted first. verifyEd25519 turns any decoding or key error into false rather than throwing.
 */
package foundation.url.protocol

import java.util.Base64

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray

const val PRODUCTION_TLD_ROOT_PUBLIC_KEY = "jePrYpHqt/WkUEJ9BmUmOaaQ1YBvHgK33lgIO0wo9D4="

internal fun canonicalTldPayload(
	tld: String,
	mode: NameDelegationMode,
	childAuthorityPublicKeys: List<String>,
	authorizedPeerIds: List<String>,
	version: Long
): String = buildString {
	append("tld=").append(tld).append('\n')
	append("mode=").append(mode.name).append('\n')
	append("version=").append(version).append('\n')
	// Sorting makes the signed text independent of list order, so ["b","a"] and ["a","b"] produce
	// the same payload and signature.
	append("childAuthorityPublicKeys=").append(childAuthorityPublicKeys.sorted().joinToString(",")).append('\n')
	append("authorizedPeerIds=").append(authorizedPeerIds.sorted().joinToString(","))
}

internal fun canonicalDelegationPayload(
	parentName: String,
	childSegment: String,
	mode: NameDelegationMode,
	childAuthorityPublicKeys: List<String>,
	authorizedPeerIds: List<String>,
	version: Long
): String = buildString {
	append("parentName=").append(parentName).append('\n')
	append("childSegment=").append(childSegment).append('\n')
	append("mode=").append(mode.name).append('\n')
	append("version=").append(version).append('\n')
	append("childAuthorityPublicKeys=").append(childAuthorityPublicKeys.sorted().joinToString(",")).append('\n')
	append("authorizedPeerIds=").append(authorizedPeerIds.sorted().joinToString(","))
}

internal fun verifyEd25519(publicKeyBase64: String, payload: String, signatureBase64: String): Boolean {
	return try {
		val publicKeyBytes = Base64.getDecoder().decode(publicKeyBase64)
		val signature = Base64.getDecoder().decode(signatureBase64)
		val verifier = Ed25519Signer().apply {
			init(false, Ed25519PublicKeyParameters(publicKeyBytes, 0))
			update(payload.toByteArray(Charsets.UTF_8), 0, payload.toByteArray(Charsets.UTF_8).size)
		}
		verifier.verifySignature(signature)
	} catch (_: Exception) {
		false
	}
}

internal fun jsonArrayToStrings(array: JSONArray?): List<String> {
	if (array == null) return emptyList()
	return (0 until array.length()).map { array.getString(it) }
}

internal fun parseServiceIdentifierForResolution(serviceIdentifier: String): ParsedServiceIdentifier {
	val rawSegments = serviceIdentifier.split(".")
	val segments = rawSegments.filter { it.isNotBlank() }
	// Input made only of dots or blanks, such as "..", yields no segments and is never canonical.
	if (segments.isEmpty()) return ParsedServiceIdentifier(segments = emptyList(), isCanonical = false)
	val canonicalForm = segments.joinToString(".")
	// Canonical requires the rejoined segments to equal the input exactly and each segment to pass
	// the single-segment check; "a..b" keeps segments [a, b] but "a.b" differs from the input, and
	// "Shop.test" fails the lowercase check.
	val canonical = serviceIdentifier == canonicalForm && segments.all { segment ->
		isCanonicalSingleSegment(segment)
	}
	return ParsedServiceIdentifier(segments = segments, isCanonical = canonical)
}

internal fun isCanonicalName(name: String): Boolean {
	// A blank name counts as canonical here, while parseServiceIdentifierForResolution reports
	// blank input as non-canonical with no segments.
	if (name.isBlank()) return true
	val parsed = parseServiceIdentifierForResolution(name)
	return parsed.segments.isNotEmpty() && parsed.isCanonical
}

internal fun isCanonicalSingleSegment(segment: String): Boolean = !segment.isBlank() && segment.length <= 63 && segment.none { it == '.' || it.isWhitespace() } && segment == segment.lowercase()
