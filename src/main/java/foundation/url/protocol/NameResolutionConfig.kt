package foundation.url.protocol

/**
 * By default the resolver checks delegations against rootPublicKey, so overriding the key alone
 * also changes the default resolver.
 */
data class NameResolutionConfig(
    val rootPublicKey: String = "jePrYpHqt/WkUEJ9BmUmOaaQ1YBvHgK33lgIO0wo9D4=",
    val resolver: HierarchicalNameResolver = SignedDelegationResolver(rootPublicKey)
)
