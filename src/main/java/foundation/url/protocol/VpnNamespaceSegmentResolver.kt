/*
 * Resolves paths under the "vpn" namespace. initialize builds a root resolver with no registration
 * and registers it under "vpn", so it must run before any vpn path is resolved. Each child segment
 * is looked up in the HttpSubdomainStore and becomes a resolver that holds that subdomain's
 * registration. That child resolver answers getObject for a small fixed set of paths. Children are
 * cached per parent instance, and clearCache empties only the current root's cache.
 */
package foundation.url.protocol

import vpnurlregistrarapi.SubdomainRegistration

import vpnurlregistrarclient.HttpSubdomainStore

/**
 * Segment resolver for VPN services (vpn.*)
 *
 * Resolution chain:
 * 1. Root segment ("vpn") → returns resolver for "vpn" domain
 * 2. VPN subdomain (e.g., "docs") → queries VPN URL Registrar
 * 3. Object property (registration, resolverData, peerId) → returns subdomain info
 *
 * Example: vpn.docs → resolves "docs" subdomain via registrar API
 */
class VpnNamespaceSegmentResolver private constructor(
    private val apiClient: HttpSubdomainStore,
    private val registration: SubdomainRegistration?
) : NamespaceSegmentResolver {

    companion object {
        /**
         * Each initialize call replaces this root, and the new root starts with an empty cache.
         */
        private var rootResolver: VpnNamespaceSegmentResolver? = null

        /**
         * Initialize the VPN namespace with API base URL
         *
         * @param registrarUrl URL of the VPN URL Registrar service
         */
        fun initialize(registrarUrl: String) {
            val apiClient = HttpSubdomainStore(registrarUrl)
            rootResolver = VpnNamespaceSegmentResolver(apiClient, null)
            NamespaceSegmentResolver.registerRootResolver("vpn", rootResolver!!)
        }

        /**
         * Initialize with default registrar URL
         */
        fun initializeDefault() {
            initialize("https://subdomain-directory.example")
        }

        /**
         * Check if the VPN namespace is initialized
         */
        fun isInitialized(): Boolean = rootResolver != null

        /**
         * Clear the subdomain cache
         */
        fun clearCache() {
            // Does nothing before initialize, and leaves the caches held by child resolvers
            // untouched.
            rootResolver?.childCache?.clear()
        }
    }

    /**
     * Only successful lookups end up here, because a throw inside computeIfAbsent stores no
     * mapping and the next request queries the store again.
     */
    private val childCache = java.util.concurrent.ConcurrentHashMap<String, VpnNamespaceSegmentResolver>()

    override fun getChildSegmentResolver(segment: String): NamespaceSegmentResolver {
        // The store is queried at most once per segment while its entry stays cached; later calls
        // return the same child instance.
        return childCache.computeIfAbsent(segment) { subdomain ->
            val reg = apiClient.getSubdomain(subdomain)
                ?: throw java.nio.file.NoSuchFileException(
                    "No VPN subdomain registered for '$subdomain'. Check if the subdomain is registered at the VPN URL Registrar."
                )

            // A registration that the store does return is still refused when it is inactive, and
            // the refusal is not cached.
            if (!reg.isActive) {
                throw java.nio.file.NoSuchFileException(
                    "VPN subdomain '$subdomain' exists but is not active."
                )
            }

            VpnNamespaceSegmentResolver(apiClient, reg)
        }
    }

    override fun <T : Any> getObject(path: String, type: Class<T>): T {
        // Only the root resolver has a null registration; every child built below has one.
        if (registration == null) {
            throw java.nio.file.NoSuchFileException(
                "Cannot get objects from the root 'vpn' namespace. Resolve to a specific subdomain first (e.g., vpn.myservice)."
            )
        }

        @Suppress("UNCHECKED_CAST")
        return when (path) {
            "", "/", "registration" -> {
                // isInstance accepts supertypes, so a request for Any::class.java also returns the
                // registration.
                if (type.isInstance(registration)) {
                    registration as T
                } else {
                    throw ClassCastException(
                        "Object at VPN subdomain '${registration.subdomain}' is SubdomainRegistration, not ${type.name}"
                    )
                }
            }
            "resolverData", "/resolverData" -> {
                val data = registration.resolverData
                    ?: throw java.nio.file.NoSuchFileException(
                        "VPN subdomain '${registration.subdomain}' has no resolver data."
                    )
                // This is an exact class match, so asking for CharSequence::class.java throws even
                // though the value is a String.
                if (type == String::class.java) {
                    data as T
                } else {
                    throw ClassCastException(
                        "Resolver data for '${registration.subdomain}' is String, not ${type.name}"
                    )
                }
            }
            "peerId", "/peerId" -> {
                if (type == String::class.java) {
                    registration.peerId as T
                } else {
                    throw ClassCastException(
                        "Peer ID for '${registration.subdomain}' is String, not ${type.name}"
                    )
                }
            }
            else -> {
                // Paths are matched exactly: "/resolverData" and "/peerId" are accepted, but
                // "/registration" is not.
                throw java.nio.file.NoSuchFileException(
                    "Unknown path '$path' for VPN subdomain '${registration.subdomain}'. " +
                    "Available paths: '', '/', 'registration', 'resolverData', 'peerId'."
                )
            }
        }
    }
}
