package foundation.url.protocol

import community.kotlin.logging.MessageSeverity
import kotlinx.algebraiceffects.NotificationEffect

/**
 * Notification effect with [MessageSeverity.WARNING] severity raised for LAN discovery warnings.
 */
class LanDiscoveryWarningEffect(
    message: String,
    cause: Throwable? = null,
) : NotificationEffect(message, MessageSeverity.WARNING, cause)
