package com.raltevan.xiboplayer

import android.content.Context
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Biblioteca del modo web: una carpeta con layouts, medios y recursos HTML traídos del CMS. */
class Library(context: Context, cfg: Config, private val xmds: Xmds) {
    val dir: File = File(context.filesDir, "library").apply { mkdirs() }

    /** md5 of each file by saveAs, as this cycle's sync read it; inventoryXml reads no file again. */
    private val hashes = HashMap<String, String>()

    fun saveText(name: String, text: String) = File(dir, name).writeText(text)

    /** "" when the file is missing. */
    fun readText(name: String): String = File(dir, name).let { if (it.exists()) it.readText() else "" }

    fun loadedAny(): Boolean = dir.list()?.any { it.endsWith(".xlf") } == true

    fun loadLayout(id: String): Layout? =
        try { Layout.parse(id, File(dir, "$id.xlf").readText()) } catch (e: Exception) { null }

    /** Trae a dir cada archivo de la lista que falte o no coincida; onChange tras cada llegada. */
    fun sync(requiredXml: String, onChange: () -> Unit) {
        // Each cycle checks every file once more.
        hashes.clear()
        for (f in files(requiredXml)) try {
            when (f.type) {
                "media", "layout" -> if (!complete(f)) { download(f); onChange() }
                "resource" -> {
                    val layoutId = f.attrs["layoutid"].orEmpty()
                    val regionId = f.attrs["regionid"].orEmpty()
                    val mediaId = f.attrs["mediaid"].orEmpty()
                    val name = resourceName(layoutId, regionId, mediaId)
                    if (!File(dir, name).exists()) {
                        val html = xmds.getResource(layoutId, regionId, mediaId)
                        saveText(name, html)
                        onChange()
                    }
                }
            }
        } catch (e: Exception) {
            // A failed file is left as it is; the rest go on.
            PlayerLog.error("Download", "${f.type} ${f.id}: ${e.message ?: "error"}")
        }
    }

    /** Informe MediaInventory: complete="1" cuando el archivo está y su md5 coincide. */
    fun inventoryXml(requiredXml: String): String {
        val now = System.currentTimeMillis() / 1000
        val sb = StringBuilder("<files>")
        for (f in files(requiredXml)) if (f.type == "media" || f.type == "layout") {
            sb.append("<file type=\"${Xmds.esc(f.type)}\" id=\"${Xmds.esc(f.id)}\" ")
            sb.append("complete=\"${if (complete(f)) 1 else 0}\" md5=\"${Xmds.esc(f.md5)}\" lastChecked=\"$now\"/>")
        }
        return sb.append("</files>").toString()
    }

    /** Present, and with the listed md5 when one is given. */
    private fun complete(f: RequiredFile): Boolean {
        val file = File(dir, f.saveAs)
        return file.isFile && (f.md5.isEmpty() || hashes.getOrPut(f.saveAs) { md5(file) } == f.md5)
    }

    /** Se baja a un nombre temporal y solo se renombra a saveAs si el md5 cuadra. */
    private fun download(f: RequiredFile) {
        val tmp = File(dir, ".dl_${f.saveAs}")
        try {
            tmp.outputStream().use { out ->
                if (f.attrs["download"] == "http") {
                    val conn = URL(f.attrs["path"].orEmpty()).openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = 20000
                        conn.readTimeout = 120000
                        if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
                        conn.inputStream.use { it.copyTo(out, 65536) }
                    } finally { conn.disconnect() }
                } else {
                    // XMDS GetFile in chunks of at most 2 MB until size bytes are in.
                    var offset = 0L
                    while (offset < f.size) {
                        val chunk = xmds.getFile(f.id, f.type, offset, minOf(CHUNK, f.size - offset))
                        if (chunk.isEmpty()) throw IOException("empty chunk at $offset")
                        out.write(chunk)
                        offset += chunk.size
                    }
                }
            }
            if (f.md5.isNotEmpty() && md5(tmp) != f.md5) throw IOException("md5 mismatch")
            hashes.remove(f.saveAs)
            if (!tmp.renameTo(File(dir, f.saveAs))) throw IOException("rename failed")
        } finally {
            tmp.delete()
        }
    }

    /** Each <file> element's attributes make one RequiredFile. */
    private fun files(xml: String): List<RequiredFile> {
        val p = Xml.newPullParser()
        p.setInput(StringReader(xml))
        val list = ArrayList<RequiredFile>()
        var ev = p.eventType
        while (ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG && p.name == "file")
                list.add(RequiredFile((0 until p.attributeCount).associate { p.getAttributeName(it) to p.getAttributeValue(it) }))
            ev = p.next()
        }
        return list
    }

    private fun md5(file: File): String {
        val d = MessageDigest.getInstance("MD5")
        file.inputStream().use {
            val buf = ByteArray(65536)
            while (true) {
                val n = it.read(buf)
                if (n < 0) break
                d.update(buf, 0, n)
            }
        }
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val CHUNK = 2L * 1024 * 1024
    }
}
