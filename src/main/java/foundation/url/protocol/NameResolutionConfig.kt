/*
 * Pairs a root public key with a resolver that is built from that key by default.
 */
package foundation.url.protocol

data class NameResolutionConfig(
    val rootPublicKey: String = PRODUCTION_TLD_ROOT_PUBLIC_KEY,
    val resolver: HierarchicalNameResolver = SignedDelegationResolver(rootPublicKey)
)
