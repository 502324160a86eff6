// Stand-in for jvm-libp2p's io.libp2p.crypto.keys Ed25519 keys and unmarshalEd25519PrivateKey,
// backed by BouncyCastle. Part of a small libp2p stand-in that is unencrypted and does not talk to
// real libp2p nodes.
package io.libp2p.crypto.keys

import io.libp2p.core.crypto.PrivKey
import io.libp2p.core.crypto.PubKey
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters

class Ed25519PrivateKey(private val params: Ed25519PrivateKeyParameters) : PrivKey() {
    override fun publicKey(): PubKey = Ed25519PublicKey(params.generatePublicKey())
}

class Ed25519PublicKey(private val params: Ed25519PublicKeyParameters) : PubKey() {
    override fun raw(): ByteArray = params.encoded
}

/**
 * Reads the 64-byte form: the 32-byte seed followed by its 32-byte public key.
 * @throws IllegalArgumentException on another length or a public half that does not belong to the seed
 */
fun unmarshalEd25519PrivateKey(keyBytes: ByteArray): PrivKey {
    require(keyBytes.size == 64) { "An Ed25519 private key must be 64 bytes (seed + public key), got ${keyBytes.size}" }
    val params = Ed25519PrivateKeyParameters(keyBytes, 0)
    require(params.generatePublicKey().encoded.contentEquals(keyBytes.copyOfRange(32, 64))) {
        "The public half of the Ed25519 key does not belong to its seed"
    }
    return Ed25519PrivateKey(params)
}
