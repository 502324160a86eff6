// Stand-in for jvm-libp2p's io.libp2p.protocol.Ping (`/ipfs/ping/1.0.0`): the project only
// registers it so peers can answer pings, so this holds the responder alone, which echoes every
// byte back. The stand-in is unencrypted and does not talk to real libp2p nodes.
package io.libp2p.protocol

import io.libp2p.core.P2PChannel
import io.libp2p.core.multistream.ProtocolBinding
import io.libp2p.core.multistream.ProtocolDescriptor
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import java.util.concurrent.CompletableFuture

class Ping : ProtocolBinding<Unit> {
    override val protocolDescriptor: ProtocolDescriptor = ProtocolDescriptor("/ipfs/ping/1.0.0")

    /**
     * jvm-libp2p's Ping yields a PingController; this yields only Unit.
     */
    override fun initChannel(ch: P2PChannel, selectedProtocol: String): CompletableFuture<Unit> {
        ch.pushHandler(object : ChannelInboundHandlerAdapter() {
            override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
                ctx.writeAndFlush(msg)
            }
        })
        return CompletableFuture.completedFuture(Unit)
    }
}
