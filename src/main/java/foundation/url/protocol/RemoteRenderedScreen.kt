package foundation.url.protocol

// ================================
// Data Models
// ================================

data class RemoteRenderedScreen(
    val text: String,
    val cursorX: Int,
    val cursorY: Int,
    val cursorVisible: Boolean
)
