// Stand-in for the maker's community.kotlin.logging library (not served by any registry): the severity levels.
package community.kotlin.logging

enum class MessageSeverity {
    WARNING,
}
