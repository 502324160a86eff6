/*
 * Enumerates the time windows a quota metric can be measured over.
 */
package foundation.url.protocol

enum class RemoteAiCliQuotaWindow {
    SESSION,
    FIVE_HOUR,
    DAILY,
    WEEKLY,
    MONTHLY,
    TOTAL,
    UNKNOWN
}
