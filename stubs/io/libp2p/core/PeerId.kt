// Stand-in for jvm-libp2p's io.libp2p.core.PeerId and PeerInfo. A peer id here is the identity
// multihash of the raw Ed25519 public key (bytes 0x00, key length, key), the same form
// ServiceRegistry.computePeerIdFromPublicKey computes. Part of a small libp2p stand-in that is
// unencrypted and does not talk to real libp2p nodes.
package io.libp2p.core

import io.libp2p.core.crypto.PubKey
import io.libp2p.core.multiformats.Multiaddr
import io.libp2p.etc.encode.Base58

class PeerId(bytes: ByteArray) {
    private val bytes: ByteArray = bytes.copyOf()

    init {
        // A multihash: one code byte, one length byte, then exactly that many digest bytes.
        require(this.bytes.size in MIN_BYTES..MAX_BYTES) {
            "A peer id must be $MIN_BYTES to $MAX_BYTES bytes, got ${this.bytes.size}"
        }
        require((this.bytes[1].toInt() and 0xFF) == this.bytes.size - 2) {
            "A peer id must be a multihash whose length byte matches its digest"
        }
    }

    fun toBase58(): String = Base58.encode(bytes)

    override fun toString(): String = toBase58()

    override fun equals(other: Any?): Boolean = other is PeerId && other.bytes.contentEquals(bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    companion object {
        private const val MIN_BYTES = 32
        private const val MAX_BYTES = 50

        /** @throws IllegalArgumentException on characters outside Base58 or a malformed length */
        fun fromBase58(str: String): PeerId = PeerId(Base58.decode(str))

        fun fromPubKey(pubKey: PubKey): PeerId {
            val raw = pubKey.raw()
            // Wraps the raw key; jvm-libp2p wraps the protobuf-encoded key, so these ids differ
            // from real ones.
            return PeerId(byteArrayOf(0x00, raw.size.toByte()) + raw)
        }
    }
}

/** A peer and the addresses it can be reached at. */
data class PeerInfo(val peerId: PeerId, val addresses: List<Multiaddr>)
