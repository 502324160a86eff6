/*
 * Name authorization result: FREE_TO_CLAIM accepts any peer, otherwise only peers in
 * authorizedPeerIds.
 */
package foundation.url.protocol

data class NameAuthorizationDecision(
    val mode: NameDelegationMode,
    val authorizedPeerIds: List<String> = emptyList(),
    val service: String
) {
    fun accepts(peerId: String): Boolean =
        mode == NameDelegationMode.FREE_TO_CLAIM || authorizedPeerIds.contains(peerId)
}
