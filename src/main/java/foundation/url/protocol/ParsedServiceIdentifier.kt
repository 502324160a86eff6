/*
 * Holds a service identifier's segments and whether its form is canonical.
 */
package foundation.url.protocol

internal data class ParsedServiceIdentifier(
    val segments: List<String>,
    val isCanonical: Boolean
)
