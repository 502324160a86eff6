@file:JvmName("NamespaceSegmentResolverKt")

package foundation.url.protocol

import java.nio.file.NoSuchFileException
import java.util.concurrent.ConcurrentHashMap

/**
 * Interface for hierarchical namespace resolution.
 *
 * segment → segment → object
 *
 * The complete registry is composed of multiple independent namespace trees.
 * Each segment's resolver manages its own children and resolves objects.
 *
 * ## Usage
 *
 * ```kotlin
 * // Register your root segments at startup
 * NamespaceSegmentResolver.registerRootResolver("com", myComRoot)
 * NamespaceSegmentResolver.registerRootResolver("android", myAndroidRoot)
 *
 * // Resolve a namespace tree
 * val finalResolver = NamespaceSegmentResolver.resolve("com.example")
 * val obj = finalResolver.getObject<MyType>("serverRegistry")
 *
 * // Shorthand
 * val obj = NamespaceSegmentResolver.resolveAndGet<MyType>("com.example", "serverRegistry")
 * ```
 */
interface NamespaceSegmentResolver {

    /**
     * Get the resolver for a child segment.
     * Returns a resolver that manages the subtree rooted at the given segment.
     */
    fun getChildSegmentResolver(segment: String): NamespaceSegmentResolver

    /**
     * Get the object at the given path, cast to the specified type.
     *
     * The path can contain dotted segments that navigate deeper:
     * - "serverRegistry" → direct object at this segment
     * - "config.database.maxConnections" → navigate through child resolvers
     *
     * Throws if no object found at the path.
     */
    fun <T : Any> getObject(path: String, type: Class<T>): T

    companion object {
        /** Global registry of root resolvers for the current process */
        private val rootResolvers = ConcurrentHashMap<String, NamespaceSegmentResolver>()

        /**
         * Register a root resolver for a namespace segment.
         *
         * This must be called before any resolve() calls that use the segment.
         *
         * @param segment The root segment (e.g., "com", "android", "org")
         * @param resolver The resolver that handles this segment tree
         *
         * Example:
         * ```kotlin
         * NamespaceSegmentResolver.registerRootResolver("com", comRootResolver)
         * NamespaceSegmentResolver.registerRootResolver("android", androidRootResolver)
         * ```
         */
        fun registerRootResolver(segment: String, resolver: NamespaceSegmentResolver) {
            // A second registration for the same segment replaces the first without warning; this
            // registry is shared process-wide.
            rootResolvers[segment] = resolver
        }

        /**
         * Unregister a root resolver.
         *
         * @param segment The root segment to remove
         * @return The removed resolver, or null if not found
         */
        fun unregisterRootResolver(segment: String): NamespaceSegmentResolver? =
            rootResolvers.remove(segment)

        /**
         * Get a registered root resolver.
         *
         * @param segment The root segment to look up
         * @return The root resolver
         * @throws NoSuchFileException if no resolver is registered for this segment
         */
        fun getRootResolver(segment: String): NamespaceSegmentResolver {
            // The message lists registered roots in sorted order so a failing lookup shows what
            // could have matched.
            return rootResolvers[segment]
                ?: throw NoSuchFileException(
                    "No root resolver registered for segment '$segment'. " +
                    "Registered roots: ${rootResolvers.keys.sorted().joinToString(", ")}"
                )
        }

        /**
         * Check if a root resolver is registered for a segment.
         */
        fun hasRootResolver(segment: String): Boolean = rootResolvers.containsKey(segment)

        /**
         * Get all registered root segments.
         */
        fun getRegisteredRootSegments(): Set<String> = rootResolvers.keys.toSet()

        /**
         * Resolve a dotted namespace path to its final resolver.
         *
         * @param namespace Dotted path like "com.example" or "com.example.subspace"
         * @return The resolver at the end of the path
         * @throws NoSuchFileException if namespace cannot be resolved
         */
        fun resolve(namespace: String): NamespaceSegmentResolver {
            // Empty and blank segments are dropped, so "com..example" and ".com.example." resolve
            // the same as "com.example".
            val segments = namespace.split(".").filter { it.isNotBlank() }
            if (segments.isEmpty()) {
                // Reached for "", ".", or whitespace-only input, where no segment remains after
                // filtering.
                throw NoSuchFileException(
                    "Cannot resolve empty namespace path. " +
                    "Provide a dotted path like 'root.child.subchild'."
                )
            }

            // Only the first segment uses the global registry; every later segment is resolved by
            // its parent, so a child's failure behavior depends on that resolver.
            var resolver = getRootResolver(segments[0])
            for (i in 1 until segments.size) {
                resolver = resolver.getChildSegmentResolver(segments[i])
            }
            return resolver
        }

        /**
         * Resolve a namespace and get an object from it.
         *
         * @param namespace Dotted path to the namespace (e.g., "com.example.config")
         * @param path Path within that namespace (e.g., "database.maxConnections")
         * @param type The expected type
         * @return The object at the path
         * @throws NoSuchFileException if the namespace cannot be resolved
         */
        fun <T : Any> resolveAndGet(namespace: String, path: String, type: Class<T>): T {
            val resolver = resolve(namespace)
            // Errors here come from the final resolver's getObject, not from namespace lookup, so
            // their exception type may differ from NoSuchFileException.
            return resolver.getObject(path, type)
        }

        /**
         * Clear all registered root resolvers.
         */
        fun clearAllRootResolvers() {
            // Affects every caller in the process; later resolve calls fail until roots are
            // registered again.
            rootResolvers.clear()
        }
    }
}

/**
 * Get an object at the given path, cast to the specified type.
 * Throws if no object found at the path.
 */
inline fun <reified T : Any> NamespaceSegmentResolver.getObject(path: String): T {
    // Reified form passes T's class so callers can write getObject<MyType>(path) without a Class
    // argument.
    return getObject(path, T::class.java)
}

/**
 * Resolve a namespace and get an object. Throws if not found.
 */
inline fun <reified T : Any> NamespaceSegmentResolver.Companion.resolveAndGet(namespace: String, path: String): T {
    return resolveAndGet(namespace, path, T::class.java)
}
