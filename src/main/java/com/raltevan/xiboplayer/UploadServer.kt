package com.raltevan.xiboplayer

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Servidor HTTP en la red local para subir, listar y borrar contenido desde el celular.
 *
 *  - GET / sirve "upload.html" y GET /logo.png el logo, sin token. El resto de
 *    rutas exige el token del enlace (`?k=...`) que aparece en el QR de la pantalla.
 *
 *  - Límites: imágenes hasta 20 MB, videos hasta 200 MB y 60 segundos, como
 *    máximo 50 archivos, y siempre 200 MB libres en el disco.
 *
 *  - Cada archivo subido se abre como imagen o video antes de guardarlo.
 *
 *  - Los mensajes salen en español o inglés según el idioma del celular.
 *
 * El HTTP se escribe a mano sobre un ServerSocket en el puerto 8765.
 */
class UploadServer(
  private val context: Context,
  private val store: LocalStore,
  private val cfg: Config,
  private val onChange: () -> Unit,
  private val onSwitchToWeb: () -> Unit
) {

  companion object {
    const val PORT = 8765

    /** IPv4 privada de la red local, prefiriendo wifi, luego ethernet. */
    fun lanAddress(): String? = try {
      NetworkInterface.getNetworkInterfaces()
        ?.toList()
        ?.filter { it.isUp && !it.isLoopback && !it.isVirtual }
        ?.sortedBy { if (it.name.startsWith("wlan")) 0 else if (it.name.startsWith("eth")) 1 else 2 }
        ?.flatMap { it.inetAddresses.toList() }
        ?.filterIsInstance<Inet4Address>()
        ?.firstOrNull { it.isSiteLocalAddress }
        ?.hostAddress
    } catch (e: Exception) {
      // Any failure while listing interfaces gives null, and url() then returns null.
      null
    }
  }

  private var socket: ServerSocket? = null
  /**
   * Loaded once, on the first request that needs it.
   */
  private val logo: ByteArray by lazy {
    context.resources.openRawResource(R.drawable.logo).use { it.readBytes() }
  }
  private val page: ByteArray by lazy {
    context.assets.open("upload.html").use { it.readBytes() }
  }

  // Cada conexión se atiende en su propio hilo.
  fun start() {
    // Calling start again while running does nothing.
    if (socket != null) return
    socket = serve(InetSocketAddress(PORT), "upload-server", ::handle)
  }

  fun stop() {
    try {
      // Closing the socket makes accept throw, which ends the accept loop.
      socket?.close()
    } catch (e: Exception) {
    }
    socket = null
  }

  /** Enlace para el QR de la pantalla, con el token incluido. */
  fun url(): String? = lanAddress()?.let { "http://$it:$PORT/?k=${cfg.uploadToken}" }

  // Idioma de los mensajes para el celular que hace la petición: español si el
  // navegador manda un "Accept-Language" que empieza por "es", si no inglés.
  // Se guarda por hilo porque cada petición se atiende en su propio hilo.
  private val phoneEs = ThreadLocal<Boolean>()
  /**
   * A thread whose request never set phoneEs gets null here, so it answers in English.
   */
  private fun m(es: String, en: String): String = if (phoneEs.get() == true) es else en

  private fun handle(sock: Socket) {
    sock.use {
      try {
        // A read that stalls for 60 s throws. The exception is swallowed below and the socket
        // closed without a reply.
        sock.soTimeout = 60_000
        val input = BufferedInputStream(sock.getInputStream())
        val head = readHead(input) ?: return
        val lines = head.split("\r\n")
        val reqLine = lines[0].split(" ")
        val method = reqLine.getOrNull(0).orEmpty()
        val target = reqLine.getOrNull(1) ?: "/"
        val headers = lines.drop(1).mapNotNull { l ->
          val i = l.indexOf(':')
          // Header names are lowercased for lookup. Lines without ':' or starting with it are
          // dropped, and a repeated header keeps its last value.
          if (i > 0) l.substring(0, i).trim().lowercase() to l.substring(i + 1).trim() else null
        }.toMap()
        phoneEs.set(
          headers["accept-language"].orEmpty()
            .trim()
            .lowercase()
            .startsWith("es")
        )

        val path = target.substringBefore('?')
        // Without '?' the query string is "", which gives an empty map.
        val query = parseQuery(target.substringAfter('?', ""))
        route(method, path, query, headers, input, sock.getOutputStream())
      } catch (e: Exception) {
      }
    }
  }

  private fun route(
    method: String,
    path: String,
    q: Map<String, String>,
    headers: Map<String, String>,
    input: InputStream,
    out: OutputStream
  ) {
    // El logo y la página se sirven sin token.
    if (method == "GET" && path == "/logo.png") return send(out, 200, "image/png", logo)

    if (method == "GET" && (path == "/" || path == "/index.html"))
      return send(out, 200, "text/html; charset=utf-8", page)

    // A partir de acá, token obligatorio.
    if (q["k"] != cfg.uploadToken) return error(out, 403, m(
      "Código no válido. Escanee otra vez el QR que aparece en la pantalla.",
      "Invalid code. Scan the QR on the screen again."
    ))

    when {
      method == "GET" && path == "/api/list" -> json(out, 200, listJson())

      method == "POST" && path == "/api/upload" -> upload(q, headers, input, out)

      method == "POST" && path == "/api/delete" -> {
        store.find(q["id"].orEmpty())?.delete()
        onChange()
        json(out, 200, listJson())
      }

      method == "POST" && path == "/api/settings" -> {
        // A non-numeric imageSeconds is ignored. showQr is true only for "1".
        q["imageSeconds"]?.toIntOrNull()?.let { cfg.localImageSeconds = it }
        q["showQr"]?.let { cfg.localShowQr = it == "1" }
        onChange()
        json(out, 200, listJson())
      }

      // Pasa del modo local al modo web desde el celular.
      method == "POST" && path == "/api/web" -> {
        PlayerLog.info("Local", "Cambio a modo WEB desde el celular")
        // The reply is written before onSwitchToWeb runs, so the phone gets its answer before the
        // mode changes.
        json(out, 200, JSONObject().put("ok", true))
        onSwitchToWeb()
      }

      // Vista previa de las imágenes subidas; los videos no se sirven.
      method == "GET" && path.startsWith("/media/") -> {
        val id = URLDecoder.decode(path.removePrefix("/media/"), "UTF-8")
        val file = store.find(id)
        // Videos answer 404 like unknown ids, so only images are previewed.
        if (file == null || LocalStore.Item(file).isVideo) {
          error(out, 404, m("No existe", "Not found"))
        } else {
          out.write(
            ("HTTP/1.1 200 OK\r\n" +
              "Content-Type: ${LocalServer.mime(file.name)}\r\n" +
              "Content-Length: ${file.length()}\r\nCache-Control: max-age=3600\r\nConnection: close\r\n\r\n")
              .toByteArray()
          )
          file.inputStream().use { it.copyTo(out, 65536) }
          out.flush()
        }
      }

      else -> error(out, 404, m("No existe", "Not found"))
    }
  }

  // ---- subida ----

  private class Reject(msg: String) : Exception(msg)

  private fun upload(q: Map<String, String>, headers: Map<String, String>, input: InputStream, out: OutputStream) {
    val origName = q["name"].orEmpty()
    val ext = origName.substringAfterLast('.', "").lowercase()
    val isImage = ext in LocalLimits.IMAGE_EXT
    val isVideo = ext in LocalLimits.VIDEO_EXT
    if (!isImage && !isVideo)
      return error(out, 415, m("Solo se aceptan imágenes (JPG, PNG, WEBP) y videos (MP4, MOV, WEBM).", "Only images (JPG, PNG, WEBP) and videos (MP4, MOV, WEBM) are accepted."))

    // Tope de tamaño según el tipo de archivo.
    val maxMb = if (isImage) 20 else 200
    val declared = headers["content-length"]?.toLongOrNull()
      ?: return error(out, 411, m("No se recibió el tamaño del archivo.", "The file size was not received."))
    /**
     * The limit is in bytes: 20 MB is 20971520 and 200 MB is 209715200.
     */
    if (declared > maxMb * 1048576L)
      return error(out, 413, m("El archivo es muy grande. Máximo $maxMb MB.", "The file is too large. Maximum $maxMb MB."))
    /**
     * The count is checked before any bytes are read, so the 50th file is accepted and the 51st is
     * refused.
     */
    if (store.list().size >= 50)
      return error(out, 409, m("Ya hay 50 archivos. Borre alguno para subir más.", "There are already 50 files. Remove some to upload more."))
    // Siempre deja 200 MB libres en el disco.
    if (store.dir.usableSpace < 209715200L + declared)
      return error(out, 507, m("No hay espacio suficiente en la pantalla.", "There is not enough space on the screen."))

    /**
     * The upload is written under a dot name and renamed only after validation. Every failure path
     * below deletes it.
     */
    val part = File(store.dir, ".up_${System.nanoTime()}")
    try {
      part.outputStream().use { fos ->
        val buf = ByteArray(65536)
        var remaining = declared
        while (remaining > 0) {
          // Reads exactly the declared Content-Length and never past it. For example, 150000 bytes
          // come in as 65536 + 65536 + 18928.
          val n = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
          if (n < 0) throw Reject(m("La subida se cortó. Inténtelo de nuevo.", "The upload was interrupted. Please try again."))
          fos.write(buf, 0, n)
          remaining -= n
        }
      }

      // Validar de verdad, no por la extensión: un renombrado no debe colarse al player.
      if (isImage) {
        // inJustDecodeBounds reads only the size without allocating pixels. outWidth stays
        // non-positive when the file is not a decodable image.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(part.path, opts)
        if (opts.outWidth <= 0) throw Reject(m("La imagen no se pudo abrir. Use JPG o PNG.", "The image could not be opened. Use JPG or PNG."))
      } else if (isVideo) {
        val r = MediaMetadataRetriever()
        try {
          try {
            r.setDataSource(part.path)
          } catch (e: Exception) {
            throw Reject(m("No se pudo leer el video. Use MP4.", "The video could not be read. Use MP4."))
          }
          if (r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != "yes")
            throw Reject(m("El archivo no tiene video.", "The file has no video."))
          val durMs = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: -1L
          // Máximo 60 segundos, con un margen de menos de un segundo.
          if (durMs <= 0L) throw Reject(m("No se pudo leer la duración del video.", "The video length could not be read."))
          // 60900 ms allows up to 60.9 s. The message rounds to the nearest second: 61400 ms gives
          // (61400 + 500) / 1000 = 61.
          if (durMs > 60900L)
            throw Reject(m("El video dura ${(durMs + 500) / 1000} segundos. El máximo es 60 segundos.", "The video is ${(durMs + 500) / 1000} seconds long. The maximum is 60 seconds."))
        } finally {
          try {
            r.release()
          } catch (e: Exception) {
          }
        }
      }

      val finalFile = File(store.dir, store.newName(origName))
      if (!part.renameTo(finalFile)) throw IllegalStateException("no se pudo guardar")
      PlayerLog.info("Local", "Subido ${finalFile.name} (${declared / 1024} KB)")
      onChange()
      json(out, 200, listJson())
    } catch (e: Reject) {
      part.delete()
      // Reject messages are already in the phone's language.
      error(out, 400, e.message ?: m("Archivo no válido.", "Invalid file."))
    } catch (e: Exception) {
      part.delete()
      error(out, 500, m("No se pudo guardar el archivo: ", "The file could not be saved: ") + e.message)
    }
  }

  // ---- HTTP ----

  private fun listJson(): JSONObject {
    val items = JSONArray(store.list().map {
      JSONObject()
        .put("id", it.id)
        .put("name", it.displayName)
        .put("video", it.isVideo)
        .put("size", it.file.length())
    })
    return JSONObject()
      .put("items", items)
      .put("imageSeconds", cfg.localImageSeconds)
      .put("showQr", cfg.localShowQr)
      .put("maxVideoSec", 60)
      .put("maxImageMb", 20)
      .put("maxVideoMb", 200)
      .put("maxItems", 50)
  }

  private fun error(out: OutputStream, code: Int, msg: String) =
    json(out, code, JSONObject().put("error", msg))

  private fun json(out: OutputStream, code: Int, obj: JSONObject) =
    send(out, code, "application/json; charset=utf-8", obj.toString().toByteArray())

  private fun send(out: OutputStream, code: Int, type: String, body: ByteArray) {
    val status = when (code) {
      // Codes other than these get the reason "Error". The numeric code is still sent.
      200 -> "OK"; 403 -> "Forbidden"; 404 -> "Not Found"; else -> "Error"
    }
    out.write(
      ("HTTP/1.1 $code $status\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\n" +
      "Cache-Control: no-store\r\nConnection: close\r\n\r\n").toByteArray()
    )
    out.write(body)
    out.flush()
  }

  private fun readHead(input: InputStream): String? {
    val buf = ByteArrayOutputStream()
    // Últimos cuatro bytes leídos; la cabecera termina en "\r\n\r\n".
    var last4 = 0
    // A head over 16384 bytes, or a stream that ends first, gives null. handle then closes the
    // socket without a reply.
    while (buf.size() < 16384) {
      val b = input.read()
      if (b < 0) return null
      buf.write(b)
      last4 = (last4 shl 8) or b
      // last4 keeps the last four bytes read, each shift pushing the oldest byte out of the Int.
      // The head ends when they are CR LF CR LF, so the body's first byte is never consumed here.
      if (last4 == 0x0D0A0D0A) return buf.toString("ISO-8859-1")
    }
    return null
  }

  private fun parseQuery(s: String): Map<String, String> = s.split('&')
    .filter { it.isNotEmpty() }
    .associate {
      // URLDecoder also turns '+' into a space. A key without '=' maps to "", and a repeated key
      // keeps its last value.
      URLDecoder.decode(it.substringBefore('='), "UTF-8") to
        URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
}

/**
 * Opens a server socket on [address] and accepts on a daemon thread until it is closed; each
 * connection is handled by [handle] on its own daemon thread.
 */
internal fun serve(address: InetSocketAddress, name: String, handle: (Socket) -> Unit): ServerSocket {
  val s = ServerSocket()
  s.reuseAddress = true
  s.bind(address)
  thread(isDaemon = true, name = name) {
    while (!s.isClosed) {
      val client = try {
        s.accept()
      } catch (e: Exception) {
        break
      }
      thread(isDaemon = true) { handle(client) }
    }
  }
  return s
}
