// Stand-in for jvm-libp2p's io.libp2p.core.multiformats.Multiaddr: parses and checks the text form
// for the components this project uses (ip4, ip6, tcp, p2p, p2p-circuit, dns*). serialize() gives
// the UTF-8 text, not the binary multiaddr encoding. Part of a small libp2p stand-in that is
// unencrypted and does not talk to real libp2p nodes.
package io.libp2p.core.multiformats

import io.libp2p.core.PeerId
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets

/**
 * This stub has no equals or hashCode, so addresses compare by identity, unlike jvm-libp2p's value
 * equality.
 */
class Multiaddr(addr: String) {
    private val components: List<Pair<String, String?>>
    private val text: String

    init {
        require(addr.length > 1 && addr.startsWith("/")) { "Invalid multiaddr '$addr'" }
        val tokens = addr.substring(1).removeSuffix("/").split('/')
        val parsed = mutableListOf<Pair<String, String?>>()
        var i = 0
        while (i < tokens.size) {
            val name = tokens[i++]
            val takesValue = PROTOCOLS[name]
                ?: throw IllegalArgumentException("Unknown protocol '$name' in multiaddr '$addr'")
            if (!takesValue) {
                parsed += name to null
                continue
            }
            require(i < tokens.size && tokens[i].isNotEmpty()) { "Missing value for '$name' in multiaddr '$addr'" }
            val value = tokens[i++]
            checkValue(name, value, addr)
            parsed += name to value
        }
        components = parsed
        text = "/" + parsed.joinToString("/") { (name, value) -> if (value == null) name else "$name/$value" }
    }

    /** The value of the first component called [name], or null. */
    internal fun valueOf(name: String): String? = components.firstOrNull { it.first == name }?.second

    internal fun has(name: String): Boolean = components.any { it.first == name }

    /** The same address with the first tcp port replaced by [port]. */
    internal fun withTcpPort(port: Int): Multiaddr {
        var replaced = false
        return Multiaddr("/" + components.joinToString("/") { (name, value) ->
            when {
                value == null -> name
                name == "tcp" && !replaced -> { replaced = true; "$name/$port" }
                else -> "$name/$value"
            }
        })
    }

    fun serialize(): ByteArray = text.toByteArray(StandardCharsets.UTF_8)

    override fun toString(): String = text

    companion object {
        /** Component names, and whether each takes a value. */
        private val PROTOCOLS = mapOf(
            "ip4" to true, "ip6" to true, "tcp" to true,
            "dns" to true, "dns4" to true, "dns6" to true, "dnsaddr" to true,
            "p2p" to true, "ipfs" to true, "p2p-circuit" to false,
        )

        fun deserialize(bytes: ByteArray): Multiaddr = Multiaddr(String(bytes, StandardCharsets.UTF_8))

        /** `/ip4/a.b.c.d/tcp/p` or `/ip6/.../tcp/p` for a socket address. */
        internal fun fromSocketAddress(address: InetSocketAddress): Multiaddr {
            val ip = address.address
            return if (ip is Inet4Address) {
                Multiaddr("/ip4/${ip.hostAddress}/tcp/${address.port}")
            } else {
                Multiaddr("/ip6/${ip.hostAddress.substringBefore('%')}/tcp/${address.port}")
            }
        }

        private fun checkValue(name: String, value: String, addr: String) {
            when (name) {
                "ip4" -> {
                    val octets = value.split('.')
                    require(octets.size == 4 && octets.all { o -> o.isNotEmpty() && o.length <= 3 && o.all(Char::isDigit) && o.toInt() <= 255 }) {
                        "Invalid ip4 address '$value' in multiaddr '$addr'"
                    }
                }
                "ip6" -> {
                    // A text with ':' is read as an IPv6 literal, never looked up in DNS.
                    require(':' in value && runCatching { InetAddress.getByName(value) }.isSuccess) {
                        "Invalid ip6 address '$value' in multiaddr '$addr'"
                    }
                }
                "tcp" -> require(value.all(Char::isDigit) && value.length <= 5 && value.toInt() <= 65535) {
                    "Invalid tcp port '$value' in multiaddr '$addr'"
                }
                "p2p", "ipfs" -> PeerId.fromBase58(value)
            }
        }
    }
}
