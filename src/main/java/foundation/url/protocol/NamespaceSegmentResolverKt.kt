@file:JvmName("NamespaceSegmentResolverKt")

package foundation.url.protocol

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
