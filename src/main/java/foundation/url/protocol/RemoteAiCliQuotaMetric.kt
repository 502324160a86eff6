/*
 * One quota measurement for a window and optional model; its quantities and reset fields may each
 * be null.
 */
package foundation.url.protocol

data class RemoteAiCliQuotaMetric(
    val id: String,
    val displayName: String,
    val window: RemoteAiCliQuotaWindow,
    val model: String?,
    val unit: String,
    val totalQuantity: Double?,
    val usedQuantity: Double?,
    val remainingQuantity: Double?,
    val resetsAtEpochMillis: Long?,
    val resetsDescription: String?
)
