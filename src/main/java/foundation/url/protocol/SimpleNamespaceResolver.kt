/*
 * Resolves child segments and objects from two fixed maps given at construction. Keys are looked
 * up by exact match, and a missing key fails with NoSuchFileException.
 */
package foundation.url.protocol

import java.nio.file.NoSuchFileException

class SimpleNamespaceResolver(
    private val name: String,
    private val children: Map<String, NamespaceSegmentResolver> = emptyMap(),
    private val objects: Map<String, Any> = emptyMap()
) : NamespaceSegmentResolver {

    override fun getChildSegmentResolver(segment: String): NamespaceSegmentResolver {
        // The error lists the available keys in sorted order, or "(none)" for an empty map, to
        // show what could have matched.
        return children[segment]
            ?: throw NoSuchFileException(
                "No child resolver for segment '$segment' in resolver '$name'. " +
                    "Available children: ${children.keys.sorted().joinToString(", ").ifEmpty { "(none)" }}"
            )
    }

    override fun <T : Any> getObject(path: String, type: Class<T>): T {
        val value = objects[path]
            ?: throw NoSuchFileException(
                "No object at path '$path' in resolver '$name'. " +
                    "Available paths: ${objects.keys.sorted().joinToString(", ").ifEmpty { "(none)" }}"
            )

        // The type is checked before the cast so a mismatch reports both the stored class and the
        // requested one, for example Integer stored but String asked for.
        if (!type.isInstance(value)) {
            throw ClassCastException(
                "Object at path '$path' in resolver '$name' is ${value.javaClass.name}, " +
                    "but expected ${type.name}"
            )
        }

        return type.cast(value)
    }

    override fun toString(): String = "SimpleNamespaceResolver(name='$name')"
}
