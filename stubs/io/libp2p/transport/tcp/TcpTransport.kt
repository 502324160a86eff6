// Stand-in for jvm-libp2p's io.libp2p.transport.tcp.TcpTransport: only a marker for the
// `transports { +::TcpTransport }` block. The stand-in host always uses plain TCP through Netty; it
// is unencrypted and does not talk to real libp2p nodes.
package io.libp2p.transport.tcp

/**
 * Takes no arguments, unlike jvm-libp2p's, whose constructor takes a ConnectionUpgrader.
 */
class TcpTransport
