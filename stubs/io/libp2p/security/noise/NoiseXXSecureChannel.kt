// Stand-in for jvm-libp2p's io.libp2p.security.noise.NoiseXXSecureChannel: only a marker for the
// `secureChannels { add(::NoiseXXSecureChannel) }` block. No Noise handshake takes place: the
// stand-in is unencrypted and does not talk to real libp2p nodes.
package io.libp2p.security.noise

/**
 * Takes no arguments, unlike jvm-libp2p's, which takes the local private key.
 */
class NoiseXXSecureChannel
