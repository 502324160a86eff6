/*
 * Captures standard output while main() runs and checks that it prints the usage notice, which
 * names UrlResolver.
 */
package foundation.url.protocol

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertTrue

class MainTest {
    @Test
    fun mainPrintsTheUsageNotice() {
        val out = ByteArrayOutputStream()
        val original = System.out
        // The stream autoflushes, so all of main()'s output is in the buffer before it is read.
        // The finally block puts the real stdout back even if main() throws.
        System.setOut(PrintStream(out, true))
        try {
            main()
        } finally {
            System.setOut(original)
        }
        val text = out.toString()
        assertTrue(text.contains("UrlProtocol does not have a standalone executable."))
        assertTrue(text.contains("UrlResolver"))
    }
}
