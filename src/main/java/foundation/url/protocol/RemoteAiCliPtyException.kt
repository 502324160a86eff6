/*
 * Runtime exception keeping an error code, shown bracketed before its message.
 */
package foundation.url.protocol

class RemoteAiCliPtyException(
    val code: String,
    message: String,
) : RuntimeException("[$code] $message")
