/*
 * Entry point that only prints guidance: no standalone executable exists, every instance relays by
 * default, and joining the network goes through UrlResolver.
 */
package foundation.url.protocol

fun main() {
    println("UrlProtocol does not have a standalone executable.")
    println()
    println("Every UrlProtocol instance participates as a relay by default.")
    println("There is no dedicated relay service.")
    println()
    println("To participate in the url:// network, use UrlResolver:")
    println("  val resolver = UrlResolver()")
    println("  val info = resolver.joinNetwork()")
    println()
    println("All nodes automatically:")
    println("  - Participate in gossip protocol")
    println("  - Act as relays for other peers")
    println("  - Discover peers through peer exchange")
}
