// Stand-in for the maker's kotlinx.algebraiceffects library (not served by any registry): notification effects
// and toss(). No effect handler can be installed here, so every tossed effect comes back unhandled.
package kotlinx.algebraiceffects

import community.kotlin.logging.MessageSeverity

/** An effect that tells of something without asking for an answer. */
open class NotificationEffect(
    val message: String,
    severity: MessageSeverity,
    val cause: Throwable?,
)

/** Thrown by [toss] when no handler takes [effect]. */
class UnhandledNotificationEffect(val effect: NotificationEffect) :
    RuntimeException("Unhandled notification effect: ${effect.message}", effect.cause)

/** Hands [effect] to the installed handler; with none installed it throws [UnhandledNotificationEffect]. */
fun toss(effect: NotificationEffect) {
    throw UnhandledNotificationEffect(effect)
}
