/*
 * Same four fields as RemoteRenderedScreen: screen text, cursor X and Y, and cursor visibility.
 */
package foundation.url.protocol

data class RenderedScreenData(
    val text: String,
    val cursorX: Int,
    val cursorY: Int,
    val cursorVisible: Boolean
)
