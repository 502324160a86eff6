/*
 * Holds Ed25519 keys as Base64 text and signs UTF-8 payloads, decoding the private seed on each
 * call and returning a Base64 signature of the form verifyEd25519 accepts.
 */
package foundation.url.protocol

import java.util.Base64

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

data class HierarchicalSigningKey(
	val publicKeyBase64: String,
	val privateSeedBase64: String
) {
	fun sign(payload: String): String {
		val seed = Base64.getDecoder().decode(privateSeedBase64)
		val signer = Ed25519Signer().apply {
			init(true, Ed25519PrivateKeyParameters(seed, 0))
			val bytes = payload.toByteArray(Charsets.UTF_8)
			update(bytes, 0, bytes.size)
		}
		return Base64.getEncoder().encodeToString(signer.generateSignature())
	}
}
