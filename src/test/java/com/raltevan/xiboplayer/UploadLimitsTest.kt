/*
 * Sends UploadServer each request it must refuse, checks the status code and message, then checks
 * that LocalStore holds nothing. The server starts on construction with no-op callbacks. Every
 * request carries cfg.uploadToken, so each refusal comes from a limit and not from missing
 * authorisation.
 */
package com.raltevan.xiboplayer

import java.io.File
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** UploadServer's limits, each refused with its code and message, and nothing left behind. */
@RunWith(RobolectricTestRunner::class)
class UploadLimitsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cfg = Config(app)
    private val store = LocalStore(app)
    private val server = UploadServer(app, store, cfg, {}, {}).apply { start() }
    private val base = "http://127.0.0.1:${UploadServer.PORT}"

    @After fun stop() = server.stop()

    private fun upload(name: String, body: ByteArray) = http("$base/api/upload?k=${cfg.uploadToken}&name=$name", "POST", body)

    /** Sends a request head by hand, for what HttpURLConnection would not send. */
    private fun raw(head: String): String = Socket("127.0.0.1", UploadServer.PORT).use {
        it.getOutputStream().write(head.toByteArray())
        it.getInputStream().bufferedReader().readText()
    }

    @Test fun refusals() {
        val (c415, m415) = upload("notes.txt", "hi".toByteArray())
        assertEquals(415, c415); assertTrue(m415.contains("Only images"))

        val noLength = raw("POST /api/upload?k=${cfg.uploadToken}&name=a.png HTTP/1.1\r\nHost: x\r\n\r\n")
        assertTrue(noLength, noLength.startsWith("HTTP/1.1 411") && noLength.contains("size was not received"))

        // 20 × 1048576 + 1 is one byte past 20 MB; the refusal comes from the header alone, since
        // no body follows.
        val big = raw("POST /api/upload?k=${cfg.uploadToken}&name=a.jpg HTTP/1.1\r\nContent-Length: ${20 * 1048576L + 1}\r\n\r\n")
        assertTrue(big, big.startsWith("HTTP/1.1 413") && big.contains("Maximum 20 MB"))

        val (c400, m400) = upload("photo.png", "not an image".toByteArray())
        assertEquals(400, c400); assertTrue(m400.contains("could not be opened"))

        assertEquals(0, store.list().size)
        assertEquals(emptyList<String>(), store.dir.list()!!.toList()) // the part file is gone too

        // Fifty files written straight into the store reach its cap, so even a one-byte upload is
        // refused with 409.
        repeat(50) { File(store.dir, store.newName("p$it.png")).writeBytes(byteArrayOf(1)) }
        val (c409, m409) = upload("one-more.png", byteArrayOf(1))
        assertEquals(409, c409); assertTrue(m409.contains("already 50 files"))
    }
}
