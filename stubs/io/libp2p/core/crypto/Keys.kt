// Stand-in for jvm-libp2p's io.libp2p.core.crypto key types and generateKeyPair, Ed25519 only,
// backed by BouncyCastle. Part of a small libp2p stand-in that is unencrypted and does not talk to
// real libp2p nodes: the keys only give a host its peer id.
package io.libp2p.core.crypto

import io.libp2p.crypto.keys.Ed25519PrivateKey
import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

enum class KeyType { ED25519 }

abstract class PubKey {
    /** The raw key bytes (32 for Ed25519). */
    abstract fun raw(): ByteArray
}

abstract class PrivKey {
    abstract fun publicKey(): PubKey
}

/** [bits] does not apply to Ed25519, whose keys always have 256 bits. */
fun generateKeyPair(type: KeyType, bits: Int, random: SecureRandom): Pair<PrivKey, PubKey> =
    when (type) {
        KeyType.ED25519 -> {
            val privateKey = Ed25519PrivateKey(Ed25519PrivateKeyParameters(random))
            privateKey to privateKey.publicKey()
        }
    }
