/*
 * Stand-in for the CMS's XMDS v5 SOAP endpoint that Xmds calls (POST /xmds.php, also /web/xmds.php).
 * A plain stand-in, unpaid: it never answers READY by itself; only tests open it, by putting a
 * hardware key into [ready]. It serves a content folder: schedule.xml, layouts/<id>.xlf,
 * media/<file>, resources/<layout>-<region>-<media>.html.
 */
package com.raltevan.xiboplayer.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.w3c.dom.Element
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory

/** With [webOnly], XMDS answers only under /web and the root answers its HTML page, POST too. */
class CmsStub(private val content: File, private val key: String, private val webOnly: Boolean = false) {
    /** Hardware keys the CMS has authorised. Starts empty; only tests fill it. */
    val ready: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile var collectInterval = 300
    @Volatile var screenShotRequested = false
    @Volatile var screenShotSize = 640
    @Volatile var timezone = "UTC"

    // What the player sent, as it arrived.
    @Volatile var inventory: String? = null
    val statuses = CopyOnWriteArrayList<String>()
    val logs = CopyOnWriteArrayList<String>()
    @Volatile var screenshot: ByteArray? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val req = ex.requestBody.readBytes()
            val xmds = ex.requestMethod == "POST" && (path == "/web/xmds.php" || !webOnly && path == "/xmds.php")
            if (!xmds) send(ex, 200, "text/html", "<!DOCTYPE html><html><head><title>CMS</title></head><body>Welcome</body></html>")
            else try {
                val (m, r) = answer(req)
                send(ex, 200, "text/xml", envelope("<ns1:${m}Response xmlns:ns1=\"urn:xmds\"><result>${esc(r)}</result></ns1:${m}Response>"))
            } catch (e: Fault) {
                send(ex, 500, "text/xml", envelope("<soap:Fault><faultcode>soap:Sender</faultcode><faultstring>${esc(e.message!!)}</faultstring></soap:Fault>"))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private class Fault(msg: String) : Exception(msg)

    /** The method called and its answer, before escaping. */
    private fun answer(req: ByteArray): Pair<String, String> {
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(req.inputStream())
        val body = doc.getElementsByTagNameNS("*", "Body").item(0) as Element
        val call = children(body).first()
        val m = call.localName
        val p = children(call).associate { it.localName to it.textContent }
        if (p["serverKey"] != key) throw Fault("The Server key you entered does not match with the server key at this address")
        val hw = p["hardwareKey"].orEmpty()
        // Unlike the real CMS, whose RegisterDisplay reply carries a long list of display
        // settings, this stub sends only the code, message, timezone, collect interval and the two
        // screenshot values.
        if (m == "RegisterDisplay") {
            val ok = hw in ready
            return m to "<display code=\"${if (ok) "READY" else "WAITING"}\" " +
                "message=\"${if (ok) "Display is active and ready to start." else "Display is awaiting authorisation."}\" " +
                "timezone=\"$timezone\"><collectInterval>$collectInterval</collectInterval>" +
                "<screenShotRequested>${if (screenShotRequested) 1 else 0}</screenShotRequested>" +
                "<screenShotSize>$screenShotSize</screenShotSize></display>"
        }
        if (hw !in ready) throw Fault("This display is not authorised.")
        return m to when (m) {
            "RequiredFiles" -> requiredFiles()
            "Schedule" -> File(content, "schedule.xml").readText()
            "GetFile" -> {
                val f = if (p["fileType"] == "layout") File(content, "layouts/${p["fileId"]}.xlf") else File(content, "media/${p["fileId"]}")
                if (!f.isFile) throw Fault("File not found")
                val off = p["chunkOffset"]!!.toLong()
                val buf = ByteArray(minOf(p["chuckSize"]!!.toLong(), f.length() - off).toInt())
                RandomAccessFile(f, "r").use { it.seek(off); it.readFully(buf) }
                Base64.getEncoder().encodeToString(buf)
            }
            "GetResource" -> File(content, "resources/${p["layoutId"]}-${p["regionId"]}-${p["mediaId"]}.html")
                .takeIf { it.isFile }?.readText() ?: throw Fault("Resource not found")
            "MediaInventory" -> { inventory = p["mediaInventory"]; "true" }
            "NotifyStatus" -> { statuses += p["status"].orEmpty(); "true" }
            "SubmitLog" -> { logs += p["logXml"].orEmpty(); "true" }
            "SubmitScreenShot" -> { screenshot = Base64.getDecoder().decode(p["screenShot"].orEmpty()); "true" }
            else -> throw Fault("Unknown method $m")
        }
    }

    private fun requiredFiles(): String {
        val sb = StringBuilder("<files>")
        fun file(f: File, type: String, id: String) = sb.append(
            "<file type=\"$type\" id=\"${esc(id)}\" size=\"${f.length()}\" md5=\"${md5(f)}\" " +
                "saveAs=\"${esc(f.name)}\" download=\"xmds\"/>")
        list("layouts").forEach { file(it, "layout", it.nameWithoutExtension) }
        list("media").forEach { file(it, "media", it.name) }
        list("resources").forEach {
            val (l, r, m) = it.nameWithoutExtension.split("-")
            sb.append("<file type=\"resource\" id=\"$m\" layoutid=\"$l\" regionid=\"$r\" mediaid=\"$m\" download=\"xmds\"/>")
        }
        return sb.append("</files>").toString()
    }

    private fun list(dir: String) = File(content, dir).listFiles()?.filter { it.isFile }?.sortedBy { it.name }.orEmpty()

    private fun md5(f: File) = MessageDigest.getInstance("MD5").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    private fun children(e: Element) = (0 until e.childNodes.length).map { e.childNodes.item(it) }.filterIsInstance<Element>()

    private fun envelope(inner: String) = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>$inner</soap:Body></soap:Envelope>"

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun send(ex: HttpExchange, code: Int, type: String, body: String) {
        val b = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }
}
