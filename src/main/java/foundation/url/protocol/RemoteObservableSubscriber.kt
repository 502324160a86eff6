package foundation.url.protocol

/**
 * Subscribes to and unsubscribes from remote observables by id.
 */
interface RemoteObservableSubscriber {
    /**
     * Both callbacks receive a Long alongside each invalidation or value.
     */
    fun subscribe(observableId: String, onInvalidation: (Long) -> Unit, onValue: (Any?, Long) -> Unit)
    fun unsubscribe(observableId: String)
}
