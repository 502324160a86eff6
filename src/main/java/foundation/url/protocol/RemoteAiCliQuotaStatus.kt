/*
 * Groups quota metrics with a support flag, fetch time, optional raw text and error message.
 */
package foundation.url.protocol

data class RemoteAiCliQuotaStatus(
    val supported: Boolean,
    val metrics: List<RemoteAiCliQuotaMetric>,
    val fetchedAtEpochMillis: Long,
    val rawText: String?,
    val errorMessage: String?
)
