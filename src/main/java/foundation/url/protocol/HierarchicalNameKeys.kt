/*
 * Turns seed text into deterministic key material, so the same text always yields the same keys.
 * The returned private seed is the digest itself, which HierarchicalSigningKey.sign decodes to
 * rebuild the private key.
 */
package foundation.url.protocol

import java.security.MessageDigest
import java.util.Base64

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

object HierarchicalNameKeys {
	// Derives an Ed25519 key pair from the SHA-256 digest of the seed text.
	fun keyPair(seedText: String): HierarchicalSigningKey {
		val digest = MessageDigest.getInstance("SHA-256")
		val seed = digest.digest(seedText.toByteArray(Charsets.UTF_8))
		val privateKey = Ed25519PrivateKeyParameters(seed, 0)
		val publicKey = privateKey.generatePublicKey().encoded
		return HierarchicalSigningKey(
			publicKeyBase64 = Base64.getEncoder().encodeToString(publicKey),
			privateSeedBase64 = Base64.getEncoder().encodeToString(seed)
		)
	}

	/**
	 * The peer ID comes from the same seed text as keyPair, through UrlProtocol.peerIdFromSeed.
	 */
	fun peerId(seedText: String): String {
		return UrlProtocol.peerIdFromSeed(seedText)
	}
}
