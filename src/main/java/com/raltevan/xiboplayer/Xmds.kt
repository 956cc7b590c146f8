/*
 * Sends XMDS v5 SOAP requests to a Xibo CMS and returns the text of each reply's result element.
 * Each public operation builds name/value pairs, most of them starting with serverKey and
 * hardwareKey, and passes them to call. call posts through post, and if the reply looks like an
 * HTML page it retries once with the /web suffix added or removed. post writes the envelope,
 * follows up to six redirects by hand and hands the body to parse, which extracts the result or
 * throws on a SOAP fault. cfg.cmsUrl is shared state: a successful retry and a redirect to
 * /xmds.php both overwrite it, so later calls use the corrected address.
 */
package com.raltevan.xiboplayer

import android.os.Build
import android.util.Base64
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.IOException
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL

/** Cliente SOAP XMDS v5 contra un CMS Xibo. Un método por operación. */
class Xmds(private val cfg: Config) {

    /**
     * Recomputed on every read, so a rewrite of cfg.cmsUrl takes effect on the next request.
     */
    val endpoint: String get() = "${cfg.cmsUrl}/xmds.php?v=5"

    fun registerDisplay(): String = call(
        "RegisterDisplay",
        "serverKey" to cfg.serverKey,
        "hardwareKey" to cfg.hardwareKey,
        "displayName" to cfg.displayName,
        "clientType" to "android",
        "clientVersion" to BuildConfig.VERSION_NAME,
        "clientCode" to BuildConfig.VERSION_CODE.toString(),
        "operatingSystem" to "Android ${Build.VERSION.RELEASE}",
        "macAddress" to "00:00:00:00:00:00",
        "xmrChannel" to "",
        "xmrPubKey" to "",
    )

    fun requiredFiles(): String = call("RequiredFiles", *keys())

    fun schedule(): String = call("Schedule", *keys())

    /**
     * A 2xx reply with no result element makes call return an empty string, which decodes to an
     * empty array.
     */
    fun getFile(fileId: String, fileType: String, offset: Long, size: Long): ByteArray =
        Base64.decode(
            call(
                "GetFile", *keys(), "fileId" to fileId, "fileType" to fileType,
                "chunkOffset" to offset.toString(), "chuckSize" to size.toString(),
            ),
            Base64.DEFAULT,
        )

    fun getResource(layoutId: String, regionId: String, mediaId: String): String = call(
        "GetResource", *keys(), "layoutId" to layoutId, "regionId" to regionId, "mediaId" to mediaId,
    )

    fun mediaInventory(xml: String): String = call("MediaInventory", *keys(), "mediaInventory" to xml)

    fun notifyStatus(json: String): String = call("NotifyStatus", *keys(), "status" to json)

    fun submitLog(xml: String): String = call("SubmitLog", *keys(), "logXml" to xml)

    /**
     * NO_WRAP keeps the encoded image free of line breaks inside the XML element.
     */
    fun submitScreenShot(jpeg: ByteArray): String =
        call("SubmitScreenShot", *keys(), "screenShot" to Base64.encodeToString(jpeg, Base64.NO_WRAP))

    /**
     * Returns a new array on each call, spread with * ahead of each operation's own pairs.
     */
    private fun keys() = arrayOf("serverKey" to cfg.serverKey, "hardwareKey" to cfg.hardwareKey)

    /**
     * Only NotXmdsException triggers the retry, and other IOExceptions propagate unchanged.
     */
    private fun call(method: String, vararg params: Pair<String, String>): String {
        return try {
            post(endpoint, method, params)
        } catch (e: NotXmdsException) {
            // La dirección configurada no respondió como XMDS: se reintenta
            // quitando o añadiendo el sufijo /web.
            val cms = cfg.cmsUrl
            val root = if (cms.endsWith("/web")) cms.removeSuffix("/web") else "$cms/web"
            try {
                // The second attempt reuses the same method and params, and the address is saved
                // only after it succeeds.
                val r = post("$root/xmds.php?v=5", method, params)
                // Autocorrección: en adelante la ruta buena.
                cfg.cmsUrl = root
                PlayerLog.info("Xmds", "Dirección del CMS corregida a $root")
                r
            } catch (e2: NotXmdsException) {
                // The message reports e.url, the address that failed on the first attempt.
                throw XmdsException(
                    tr(
                        "La dirección no responde como un CMS Xibo (devolvió una página web).\n" +
                        "Revisa la dirección en Ajustes (☰): debe ser la raíz del CMS, por ejemplo " +
                        "https://cms.ejemplo.com\nRespuesta de: ${e.url}",
                        "The address does not answer like a Xibo CMS (it returned a web page).\n" +
                        "Check the address in Settings (☰): it must be the CMS root, for example " +
                        "https://cms.example.com\nResponse from: ${e.url}",
                    ),
                )
            }
        }
    }

    /**
     * Carries the URL of the request whose reply looked like HTML.
     */
    private class NotXmdsException(val url: String) : IOException("not xmds")

    private fun post(startUrl: String, method: String, params: Array<out Pair<String, String>>): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
        sb.append("xmlns:tns=\"urn:xmds\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ")
        sb.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body>")
        sb.append("<tns:$method>")
        for ((k, v) in params) {
            sb.append("<$k xsi:type=\"xsd:string\">").append(esc(v)).append("</$k>")
        }
        sb.append("</tns:$method></soap:Body></soap:Envelope>")
        /**
         * Encoded once so that every redirect resends the same bytes, and
         * setFixedLengthStreamingMode needs their exact count.
         */
        val body = sb.toString().toByteArray(Charsets.UTF_8)

        var url = startUrl
        /**
         * return@repeat moves to the next attempt, and six redirects in a row fall through to the
         * throw below.
         */
        repeat(6) {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                // The loop sees each 3xx itself so it can resend the POST body and SOAPAction to
                // the new target.
                conn.instanceFollowRedirects = false
                conn.connectTimeout = 20000
                conn.readTimeout = 120000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                conn.setRequestProperty("SOAPAction", "urn:xmds#$method")
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
                val code = conn.responseCode
                if (code in 300..399) {
                    val loc = conn.getHeaderField("Location")
                        ?: throw XmdsException("$method: HTTP $code sin destino")
                    // Seguimos la redirección a mano, pero conservando POST + SOAPAction.
                    // Si el destino apunta a /xmds.php, su raíz pasa a ser la dirección del CMS.
                    // No se acepta bajar de HTTPS a HTTP ni saltar a otros esquemas.
                    val current = URL(url)
                    val next = URL(current, loc)
                    val nextScheme = next.protocol.lowercase()
                    // && binds tighter than ||, so this rejects any non-http(s) scheme, or any
                    // move from https to http.
                    if (nextScheme != "http" && nextScheme != "https" ||
                        (current.protocol.equals("https", ignoreCase = true) && nextScheme != "https")
                    ) {
                        throw XmdsException("$method: HTTP $code redirección no admitida a $next")
                    }
                    url = next.toString()
                    if (url.contains("/xmds.php")) cfg.cmsUrl = url.substringBefore("/xmds.php")
                    return@repeat
                }
                // errorStream can be null, so a missing body becomes an empty string.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val xml = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // Una SOAP válida siempre incluye "Envelope"; un HTML de bienvenida no.
                // Si huele a HTML, se señala la mala ruta para que call() reintente con o sin /web.
                val looksLikeHtml = "Envelope" !in xml && (
                    xml.trimStart().take(200).lowercase().let {
                        // Only the first 200 characters after leading whitespace are checked, and
                        // any reply containing "Envelope" is never treated as HTML.
                        it.startsWith("<!doctype") || it.startsWith("<html") || "<head" in it
                    } || (conn.contentType ?: "").contains("html"))
                if (looksLikeHtml) throw NotXmdsException(url)
                // Non-2xx replies are parsed too, so a SOAP fault's message reaches the caller.
                return parse(method, xml, code)
            } finally {
                conn.disconnect()
            }
        }
        throw XmdsException("$method: demasiadas redirecciones")
    }

    private fun parse(method: String, xml: String, code: Int): String {
        if (xml.isBlank()) throw XmdsException("$method: HTTP $code sin respuesta")
        val p = Xml.newPullParser()
        // With namespaces on, p.name is the local name, so soap:Body matches "Body".
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        p.setInput(StringReader(xml))
        // Stays -1 until Body is seen, so no element before it can be returned.
        var bodyDepth = -1
        var ev = p.eventType
        while (ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG) {
                // Checked before the depth rule, so a fault anywhere throws with its text.
                if (p.name == "faultstring") throw XmdsException("$method: ${p.nextText()}")
                // Envelope is depth 1 and Body depth 2, so the response element is depth 3 and its
                // first child, depth 4, holds the returned text.
                if (p.name == "Body") bodyDepth = p.depth
                // A Fault's faultcode sits at that depth too, ahead of its faultstring.
                else if (bodyDepth > 0 && p.depth == bodyDepth + 2 && p.name != "faultcode") return p.nextText()
            }
            ev = p.next()
        }
        // Reached when no result element was found: a non-2xx status throws, and a 2xx status
        // yields "".
        if (code !in 200..299) throw XmdsException("$method: HTTP $code")
        return ""
    }

    companion object {
        /**
         * Escapes the five XML special characters, e.g. a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
         */
        fun esc(s: String): String {
            val sb = StringBuilder(s.length)
            for (c in s) when (c) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&apos;")
                else -> sb.append(c)
            }
            return sb.toString()
        }
    }
}
