package foundation.url.protocol

import io.libp2p.core.Host
import io.libp2p.core.crypto.KeyType
import io.libp2p.core.crypto.PrivKey
import io.libp2p.core.crypto.generateKeyPair
import io.libp2p.core.dsl.host
import io.libp2p.core.mux.StreamMuxerProtocol
import io.libp2p.crypto.keys.unmarshalEd25519PrivateKey
import io.libp2p.protocol.Identify
import io.libp2p.protocol.Ping
import io.libp2p.security.noise.NoiseXXSecureChannel
import io.libp2p.transport.tcp.TcpTransport
import java.security.MessageDigest
import java.util.Collections
import java.util.WeakHashMap
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

/**
 * Factory to create libp2p [Host] instances with sensible defaults
 * for RPC peer communication.
 *
 * Uses TCP transport, Noise encryption, Yamux/Mplex multiplexing,
 * and the Ping and Identify protocols.
 */
object Libp2pHostFactory {

    /**
     * Generate a libp2p Ed25519 private key from a shared secret string.
     * Uses SHA-256 to produce an Ed25519 seed from the secret password.
     * Both sides must use the same secret to generate the same key.
     */
    fun generateKeyFromSeed(seed: String): PrivKey {
        // A new digest instance per call, since MessageDigest is not thread-safe and this object
        // is shared.
        val digest = MessageDigest.getInstance("SHA-256")
        // toByteArray() uses UTF-8, so both sides get the same seed for the same text regardless
        // of platform default charset. A different encoding would give a different PeerId.
        val seedBytes = digest.digest(seed.toByteArray())

        // SHA-256 always returns 32 bytes, which is exactly the Ed25519 seed length, so any secret
        // string, including an empty one, yields a valid key. Offset 0 reads the whole digest.
        val privateKeyParams = Ed25519PrivateKeyParameters(seedBytes, 0)
        val publicKeyParams = privateKeyParams.generatePublicKey()

        // libp2p unmarshalEd25519PrivateKey expects 64 bytes: 32 private + 32 public
        val privateKeyBytes = privateKeyParams.encoded
        val publicKeyBytes = publicKeyParams.encoded
        val combinedBytes = privateKeyBytes + publicKeyBytes

        // The argument must be exactly 64 bytes: the 32-byte seed followed by its 32-byte public
        // key. Passing only the seed, or the pair in the other order, would be rejected or yield a
        // different key.
        return unmarshalEd25519PrivateKey(combinedBytes)
    }

    // Admission control instance per host, added to each host's streamPreHandler in debug{}.
    // Weak keys so hosts that are no longer referenced can be collected.
    private val inboundAdmissionControls = Collections.synchronizedMap(
        WeakHashMap<Host, InboundSubstreamAdmissionControl>()
    )

    /** Get the [InboundSubstreamAdmissionControl] for a host created by this factory. */
    fun inboundAdmissionControlFor(host: Host): InboundSubstreamAdmissionControl? =
        inboundAdmissionControls[host]

    /**
     * Create a libp2p Host configured for RPC.
     *
     * @param listenAddresses Multiaddress strings to listen on, e.g. "/ip4/0.0.0.0/tcp/0"
     * @param protocols Protocol IDs to support, e.g. "/aicli-rpc/1.0.0"
     * @param keyPair Optional Ed25519 private key for deterministic PeerId
     * @return Configured libp2p Host, ready to start
     */
    fun createHost(
        listenAddresses: List<String> = listOf("/ip4/0.0.0.0/tcp/0"),
        protocols: List<String> = listOf("/aicli-rpc/1.0.0"),
        keyPair: PrivKey? = null
    ): Host {
        // One admission control per host, created before the builder so the same instance is both
        // added to the stream pre-handler and stored in the map.
        val admission = InboundSubstreamAdmissionControl()
        val host = host {
            identity {
                // Generate new Ed25519 key if not provided
                val keyPairToUse = keyPair ?: generateRandomEd25519Key()
                // The key is chosen once, outside the factory lambda, so repeated factory calls
                // return the same identity and PeerId.
                setFactory { keyPairToUse }
            }
            transports {
                +::TcpTransport
            }
            secureChannels {
                // Noise XX is the only secure channel, so peers that offer no Noise cannot
                // connect.
                add(::NoiseXXSecureChannel)
            }
            muxers {
                +StreamMuxerProtocol.getYamux()
                +StreamMuxerProtocol.Mplex
            }
            network {
                // Each string is parsed as a multiaddr when the host is built. An empty list
                // leaves the host with no listener, able only to dial out. Port 0 lets the OS pick
                // a free port.
                listenAddresses.forEach { listen(it) }
            }
            protocols {
                +Ping()                  // Liveness check
                +Identify()              // Capability discovery
                +Libp2pRpcBinding()      // RPC over libp2p streams
                +RelayClientProtocolBinding()  // Relay client
            }
            // Every new stream passes through the admission control first
            debug {
                // Added as a pre-handler so every new stream, inbound or outbound, reaches it
                // before protocol negotiation.
                streamPreHandler.addHandler(admission)
            }
        }
        // Registered only after host{} returns, so inboundAdmissionControlFor gives null for a
        // host still being built. The weak key lets the entry vanish once the host is unreachable;
        // the value holds no reference back to the host here.
        inboundAdmissionControls[host] = admission
        return host
    }

    /**
     * Create a libp2p Host with Libp2pRpcBinding and a relay protocol
     * backed by [relayService].
     */
    fun createHostWithRelay(
        listenAddresses: List<String> = listOf("/ip4/0.0.0.0/tcp/0"),
        relayService: RelayService,
        keyPair: PrivKey? = null
    ): Host {
        val admission = InboundSubstreamAdmissionControl()
        val host = host {
            identity {
                val keyPairToUse = keyPair ?: generateRandomEd25519Key()
                setFactory { keyPairToUse }
            }
            transports {
                +::TcpTransport
            }
            secureChannels {
                add(::NoiseXXSecureChannel)
            }
            muxers {
                +StreamMuxerProtocol.getYamux()
                +StreamMuxerProtocol.Mplex
            }
            network {
                listenAddresses.forEach { listen(it) }
            }
            protocols {
                +Ping()
                +Identify()
                +Libp2pRpcBinding()
                +RelayProtocolBinding(relayService)
            }
            debug {
                streamPreHandler.addHandler(admission)
            }
        }
        inboundAdmissionControls[host] = admission
        return host
    }

    /**
     * Create a libp2p Host with Libp2pRpcBinding and a relay protocol
     * served through [deferredHandler].
     */
    fun createHostWithDeferredRelay(
        listenAddresses: List<String> = listOf("/ip4/0.0.0.0/tcp/0"),
        deferredHandler: DeferredRelayHandler,
        keyPair: PrivKey? = null
    ): Host {
        val admission = InboundSubstreamAdmissionControl()
        val host = host {
            identity {
                val keyPairToUse = keyPair ?: generateRandomEd25519Key()
                setFactory { keyPairToUse }
            }
            transports {
                +::TcpTransport
            }
            secureChannels {
                add(::NoiseXXSecureChannel)
            }
            muxers {
                +StreamMuxerProtocol.getYamux()
                +StreamMuxerProtocol.Mplex
            }
            network {
                listenAddresses.forEach { listen(it) }
            }
            protocols {
                +Ping()
                +Identify()
                +Libp2pRpcBinding()
                +DeferredRelayProtocolBinding(deferredHandler)
            }
            debug {
                streamPreHandler.addHandler(admission)
            }
        }
        inboundAdmissionControls[host] = admission
        return host
    }

    /**
     * Create a libp2p Host configured for serving RPC requests with full protocol stack:
     * - TCP + Noise + Yamux/Mplex (transport/security/muxing)
     * - Ping + Identify (liveness/capabilities)
     * - UnifiedRpcProtocolBinding (RPC and gossip)
     * - DeferredRelayProtocolBinding (relay traffic)
     *
     * @param listenAddresses Multiaddresses to bind, default "/ip4/0.0.0.0/tcp/0"
     * @param requestHandler Handler for inbound RPC requests
     * @param keyPair Optional Ed25519 private key for deterministic PeerId
     * @param deferredRelayHandler Optional pre-built relay handler. If null, creates a new one.
     * @param gossipHandler Optional handler for inbound gossip frames.
     * @param idleTimeoutSeconds Seconds of RPC idle time. Default 120.
     * @param onDirectPeerContact Optional callback given a peer's id on direct contact.
     * @return Configured libp2p Host with full protocol stack
     */
    fun createServerHost(
        listenAddresses: List<String> = listOf("/ip4/0.0.0.0/tcp/0"),
        requestHandler: RpcRequestHandler,
        keyPair: PrivKey? = null,
        deferredRelayHandler: DeferredRelayHandler? = null,
        gossipHandler: GossipHandler? = null,
        idleTimeoutSeconds: Long = 120,
        onDirectPeerContact: ((String) -> Unit)? = null
    ): Host {
        // When no handler is passed a fresh one is made, but it is not returned; callers that need
        // to wire it later should use createServerHostWithRelayHandler.
        val relayHandler = deferredRelayHandler ?: DeferredRelayHandler()
        val admission = InboundSubstreamAdmissionControl()
        val host = host {
            identity {
                val keyPairToUse = keyPair ?: generateRandomEd25519Key()
                setFactory { keyPairToUse }
            }
            transports {
                +::TcpTransport
            }
            secureChannels {
                add(::NoiseXXSecureChannel)
            }
            muxers {
                +StreamMuxerProtocol.getYamux()
                +StreamMuxerProtocol.Mplex
            }
            network {
                listenAddresses.forEach { listen(it) }
            }
            protocols {
                +Ping()
                +Identify()
                +UnifiedRpcProtocolBinding(
                    initialHandler = requestHandler,
                    gossipHandler = gossipHandler,
                    idleTimeoutSeconds = idleTimeoutSeconds,
                    onDirectPeerContact = onDirectPeerContact
                )
                +DeferredRelayProtocolBinding(relayHandler)
            }
            debug {
                streamPreHandler.addHandler(admission)
            }
        }
        inboundAdmissionControls[host] = admission
        return host
    }

    /**
     * Create a server host together with a fresh [DeferredRelayHandler].
     *
     * Convenience method that calls [createServerHost] and returns both the
     * host and the relay handler for later wiring.
     *
     * @return Pair of (Host, DeferredRelayHandler)
     */
    fun createServerHostWithRelayHandler(
        listenAddresses: List<String> = listOf("/ip4/0.0.0.0/tcp/0"),
        requestHandler: RpcRequestHandler,
        keyPair: PrivKey? = null,
        gossipHandler: GossipHandler? = null,
        idleTimeoutSeconds: Long = 120
    ): Pair<Host, DeferredRelayHandler> {
        // Created here rather than inside createServerHost so the caller keeps a reference to the
        // same handler the host serves relay traffic through.
        val relayHandler = DeferredRelayHandler()
        val host = createServerHost(
            listenAddresses = listenAddresses,
            requestHandler = requestHandler,
            keyPair = keyPair,
            deferredRelayHandler = relayHandler,
            gossipHandler = gossipHandler,
            idleTimeoutSeconds = idleTimeoutSeconds
        )
        return host to relayHandler
    }

    /**
     * Generate a random Ed25519 key for a fresh libp2p identity.
     */
    internal fun generateRandomEd25519Key(): PrivKey =
        generateKeyPair(KeyType.ED25519, 0, sharedKeyGenSecureRandom).first
}
