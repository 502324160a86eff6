// Stand-in for jvm-libp2p's io.libp2p.core.mux.StreamMuxerProtocol: only a marker for the
// `muxers { ... }` block. Nothing is multiplexed: the stand-in opens one TCP connection per stream;
// it is unencrypted and does not talk to real libp2p nodes.
package io.libp2p.core.mux

class StreamMuxerProtocol private constructor() {
    companion object {
        val Mplex: StreamMuxerProtocol = StreamMuxerProtocol()

        fun getYamux(): StreamMuxerProtocol = StreamMuxerProtocol()
    }
}
