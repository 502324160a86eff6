package foundation.url.protocol

import org.json.JSONObject

/**
 * Interface for propagating Effect calls to child services.
 */
public interface EffectPropagator {
    /**
     * Propagate a request Effect call (awaits response).
     *
     * @param effectType The Effect type identifier
     * @param effectData The full effect data including metadata and actionable data
     * @return The result from the child service, or throws if propagation fails
     */
    public suspend fun propagateRequestEffect(effectType: String, effectData: JSONObject): Any?

    /**
     * Propagate a notification Effect call (fire-and-forget).
     *
     * @param effectType The Effect type identifier
     * @param effectData The full effect data including metadata and actionable data
     */
    public suspend fun propagateNotificationEffect(effectType: String, effectData: JSONObject)
}
