/*
 * Runs Xmds against a local JDK HttpServer whose handler each case replaces through answer, so the
 * replies can be faults, bare HTTP errors or redirects. Errors reach the test as XmdsException
 * messages, read through failure. The redirect case then stands up an HTTPS server with a
 * self-signed key made by keytool. That key is installed as the process-wide default TLS setup to
 * check a redirect from HTTPS to HTTP.
 */
package com.raltevan.xiboplayer

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

/** Xmds against a server whose answers each case sets: faults, HTTP errors, redirects. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class XmdsTest {
    private val cfg = Config(RuntimeEnvironment.getApplication()).apply { serverKey = "k" }
    private var answer: (HttpExchange) -> Unit = {}
    /**
     * Port 0 takes any free port; ex.use closes each exchange after answer has run.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> ex.use { answer(it) } }; start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After fun stop() = server.stop(0)

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val b = body.toByteArray(); ex.sendResponseHeaders(code, b.size.toLong()); ex.responseBody.write(b)
    }
    private fun envelope(inner: String) =
        "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>$inner</s:Body></s:Envelope>"
    private val fault = envelope("<s:Fault><faultcode>s:Sender</faultcode><faultstring>Bad key</faultstring></s:Fault>")

    /**
     * fail() throws an AssertionError, not an XmdsException, so a call that succeeds fails the
     * test; the empty string is never returned.
     */
    private fun failure(call: () -> Unit): String = try { call(); fail(); "" } catch (e: XmdsException) { e.message!! }

    @Test fun faultsWinOverTheHttpCode() {
        cfg.cmsUrl = base
        answer = { reply(it, 200, fault) }
        // A SOAP fault gives the method name and the faultstring whether the HTTP code is 200 or
        // 500; the code itself shows only when there is no fault.
        assertEquals("RegisterDisplay: Bad key", failure { Xmds(cfg).registerDisplay() })
        answer = { reply(it, 500, fault) }
        assertEquals("Schedule: Bad key", failure { Xmds(cfg).schedule() })
        answer = { reply(it, 500, envelope("")) }
        assertEquals("Schedule: HTTP 500", failure { Xmds(cfg).schedule() })
    }

    @Test fun redirectStaysPostAndHttpsMayNotDropToHttp() {
        cfg.cmsUrl = "$base/old"
        answer = {
            if (it.requestURI.path.startsWith("/old")) {
                it.responseHeaders.add("Location", "/new/xmds.php?v=5"); reply(it, 307, "")
            } else reply(it, 200, envelope("<r:ScheduleResponse xmlns:r=\"urn:xmds\"><s>" +
                "${it.requestMethod} ${it.requestHeaders.getFirst("SOAPAction")}</s></r:ScheduleResponse>"))
        }
        // After the 307 the request is still a POST with its SOAPAction, and cmsUrl moves to the
        // new root, the part before /xmds.php, with the query dropped.
        assertEquals("POST urn:xmds#Schedule", Xmds(cfg).schedule())
        assertEquals("$base/new", cfg.cmsUrl)

        val ctx = selfSignedTls()
        // These defaults are set for the whole JVM and stay set after the test.
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.socketFactory)
        HttpsURLConnection.setDefaultHostnameVerifier { _, _ -> true }
        val tls = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ctx)
            createContext("/") { ex -> ex.use { it.responseHeaders.add("Location", "$base/new/xmds.php?v=5"); reply(it, 302, "") } }
            start()
        }
        try {
            cfg.cmsUrl = "https://127.0.0.1:${tls.address.port}"
            // The HTTPS server's 302 points at plain HTTP, which Xmds refuses with its own
            // message.
            assertTrue(failure { Xmds(cfg).schedule() }.contains("redirección no admitida"))
        } finally { tls.stop(0) }
    }

    private fun selfSignedTls(): SSLContext {
        // The temp file is deleted so that keytool creates the key store itself rather than try to
        // read an empty file.
        val file = File.createTempFile("tls", ".p12").apply { delete() }
        val pw = "secret".toCharArray()
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA",
            "-alias", "t", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor()
        val ks = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        // The same key store also serves as the trust store, so the client trusts the server's
        // self-signed certificate.
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }
}
