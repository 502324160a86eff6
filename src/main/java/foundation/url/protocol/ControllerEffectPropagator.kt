package foundation.url.protocol

import foundation.url.protocol.Libp2pRpcProtocol.EffectRequest
import foundation.url.protocol.Libp2pRpcProtocol.EffectResponse
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

/**
 * The [EffectPropagator] of one inbound libp2p RPC stream, which is also the stream's
 * [ServiceClientConnection], so services can push server-initiated frames down it.
 *
 * Frames go out through [send], which returns whether they reached the wire. Request effects wait
 * for the peer's effect response, matched by id in [handleEffectResponse]; when the connection
 * closes, every request effect still waiting fails.
 *
 * @param send writes one length-prefixed JSON frame; false when it was dropped
 * @param connectionId server-minted id of this connection
 * @param isConnectionOpen whether the stream is still connected
 * @param registerCloseListener runs a listener once when the connection closes (at once if it has)
 * @param remotePeerBase58 the Base58 peer id of the remote side
 */
class ControllerEffectPropagator(
    private val send: (JSONObject) -> Boolean,
    override val connectionId: String,
    private val isConnectionOpen: () -> Boolean,
    private val registerCloseListener: (() -> Unit) -> Unit,
    private val remotePeerBase58: String,
) : EffectPropagator, ServiceClientConnection {

    /** Request effects sent and not yet answered, by effect id. */
    private val pendingEffects = ConcurrentHashMap<String, CompletableDeferred<EffectResponse>>()

    /**
     * The listener fails every request effect still waiting when the connection closes.
     */
    init {
        // One listener fails every request effect still waiting when the connection goes away.
        registerCloseListener {
            // Keys are copied first because the loop removes entries while it runs. remove() hands
            // each waiter to only one side, so an answer racing the close completes it once.
            for (id in pendingEffects.keys.toList()) {
                pendingEffects.remove(id)?.completeExceptionally(
                    IOException("Connection $connectionId closed before effect $id was answered")
                )
            }
        }
    }

    override fun getRemotePeerId(): String? = remotePeerBase58

    override val isOpen: Boolean
        get() = isConnectionOpen()

    override fun push(frame: JSONObject) {
        // Reject frames that may not be pushed before touching the stream.
        validatePushableFrame(frame)
        // Checked after validation, so a frame that may not be pushed is refused whatever the
        // connection state.
        if (!isOpen) {
            throw ServicePushException(
                "Cannot push to connection $connectionId: the client connection is closed"
            )
        }
        // An exception from send is rethrown as ServicePushException, so callers handle one
        // failure type.
        val delivered = try {
            send(frame)
        } catch (e: Exception) {
            throw ServicePushException(
                "Failed to push a server-initiated frame to connection $connectionId: ${e.message}",
                e,
            )
        }
        // The send waits out the delivery window before it drops a frame, so a drop means the
        // peer stopped reading.
        if (!delivered) {
            throw ServicePushException(
                "Push of a server-initiated frame to connection $connectionId " +
                    "exceeded the ${WRITE_BACKPRESSURE_DELIVERY_WAIT_MS}ms delivery window " +
                    "(the peer stopped reading); the frame was dropped"
            )
        }
    }

    override fun onClose(listener: () -> Unit) {
        registerCloseListener(listener)
    }

    override suspend fun propagateRequestEffect(effectType: String, effectData: JSONObject): Any? {
        if (!isOpen) throw IOException("Cannot propagate effect '$effectType': connection $connectionId is closed")
        // A fresh id per effect lets handleEffectResponse match the answer to this waiter.
        val effectId = Libp2pRpcProtocol.nextRequestId()
        val answer = CompletableDeferred<EffectResponse>()
        // Registered before the write so an immediate answer finds its waiter.
        pendingEffects[effectId] = answer
        try {
            // The close listener may have run between the check above and the registration.
            if (!isOpen) throw IOException("Cannot propagate effect '$effectType': connection $connectionId is closed")
            val effectRequest = EffectRequest(effectId, effectType, effectData, false)
            // A dropped request will never be answered, so failing here keeps the await below from
            // hanging.
            if (!send(effectRequest.toJson())) {
                throw IOException("Effect request '$effectType' to connection $connectionId was dropped (peer not reading)")
            }
            // Suspends until the peer answers or the close listener fails the waiter.
            val response = answer.await()
            // An unhandled effect with an error is a failure; one without an error answered null.
            if (!response.handled && response.error != null) {
                throw IllegalStateException(
                    "${Libp2pRpcProtocol.ERROR_EFFECT_UNHANDLED}: effect '$effectType' failed at $remotePeerBase58: ${response.error}"
                )
            }
            // Reached when the effect was handled, or was unhandled without an error.
            return response.result
        } finally {
            // Removed in finally so an answered, failed or cancelled effect leaves no entry; a
            // late answer is then ignored.
            pendingEffects.remove(effectId)
        }
    }

    override suspend fun propagateNotificationEffect(effectType: String, effectData: JSONObject) {
        // Gets its own id even though nothing waits for an answer to it.
        val effectRequest = EffectRequest(Libp2pRpcProtocol.nextRequestId(), effectType, effectData, true)
        // Fire-and-forget: nothing waits for it, so a dropped notification is only logged.
        if (!send(effectRequest.toJson())) {
            debugLogErr { "[RPC] Effect notification '$effectType' to $connectionId was dropped (peer not reading)" }
        }
    }

    /** Hands the peer's answer to the request effect waiting for it; unknown ids are ignored. */
    fun handleEffectResponse(response: EffectResponse) {
        // Remove-then-complete delivers an answer at most once; a repeated or unknown id finds
        // nothing.
        pendingEffects.remove(response.id)?.complete(response)
    }
}
