package foundation.url.protocol

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals

/** J19: the library example under examples/ runs its url:// RPC between two in-process peers. */
class LibraryExampleTest {

    @Test
    fun theExamplePrintsTheServersAnswer() {
        val captured = ByteArrayOutputStream()
        val original = System.out
        // Stdout is captured with autoflush, so everything main prints ends up in the buffer.
        System.setOut(PrintStream(captured, true))
        try {
            foundation.url.protocol.examples.main()
        } finally {
            // Restored even if main throws.
            System.setOut(original)
        }
        // trim drops the trailing newline of println.
        assertEquals("url://greeter/ answered: Hello, world!", captured.toString().trim())
    }
}
