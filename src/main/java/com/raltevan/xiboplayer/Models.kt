package com.raltevan.xiboplayer

import java.io.File
import java.net.URLDecoder

/** Cómo se muestra un widget; lo decide [kind]. */
enum class Kind { IMAGE, VIDEO, WEB_URL, HTML, SKIP }

/**
 * Order matters: image or video with render "html" falls through to HTML, and a webpage whose
 * modeId is not "1" is HTML too.
 */
fun Widget.kind(): Kind = when {
    type == "image" && render != "html" -> Kind.IMAGE
    (type == "video" || type == "localvideo") && render != "html" -> Kind.VIDEO
    type == "webpage" && options["modeId"] == "1" -> Kind.WEB_URL
    type == "audio" -> Kind.SKIP
    else -> Kind.HTML // el resto, incluido video con render html
}

/** URL a cargar cuando kind == WEB_URL; si no se puede decodificar, la uri tal cual. */
fun Widget.webUrl(): String = try { URLDecoder.decode(uri, "UTF-8") } catch (e: Exception) { uri }

/**
 * For example, layout 12, region 3, media 45 gives "12-3-45.html".
 */
fun resourceName(layoutId: String, regionId: String, mediaId: String) = "$layoutId-$regionId-$mediaId.html"

/** Un layout está listo cuando todo su medio y recursos existen en disco. */
fun Layout.isReady(dir: File): Boolean {
    // An empty background means there is nothing to check.
    if (!background.isEmpty() && !File(dir, background).exists()) return false
    for (r in regions) for (w in r.widgets) {
        val ok = when (w.kind()) {
            // WEB_URL and SKIP widgets need nothing on disk.
            Kind.IMAGE, Kind.VIDEO -> File(dir, w.uri).exists()
            Kind.HTML -> File(dir, resourceName(id, r.id, w.id)).exists()
            else -> true
        }
        if (!ok) return false
    }
    return true
}
