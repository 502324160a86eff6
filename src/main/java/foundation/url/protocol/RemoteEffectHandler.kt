package foundation.url.protocol

import org.json.JSONObject

/**
 * Remote effect handler interface.
 *
 * Request effects produce a result; notification effects do not.
 */
interface RemoteEffectHandler {
    /**
     * The result is nullable, so a request effect may legitimately answer with null.
     */
    fun handleRequestEffect(effectType: String, effectData: JSONObject): Any?
    fun handleNotificationEffect(effectType: String, effectData: JSONObject)
}
