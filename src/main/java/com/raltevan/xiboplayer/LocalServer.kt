package com.raltevan.xiboplayer

import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder

/**
 * Servidor HTTP local (solo 127.0.0.1) que sirve los archivos de la biblioteca, para que los
 * widgets HTML se carguen desde http://127.0.0.1:PORT/<nombre> y sus enlaces relativos resuelvan.
 * HTTP escrito a mano sobre un ServerSocket, como UploadServer.
 */
class LocalServer(private val dir: File) {

  companion object {
    const val PORT = 9696

    fun mime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
      "jpg", "jpeg" -> "image/jpeg"
      "png" -> "image/png"
      "webp" -> "image/webp"
      "gif" -> "image/gif"
      "mp4" -> "video/mp4"
      "mov" -> "video/quicktime"
      "webm" -> "video/webm"
      "html" -> "text/html; charset=utf-8"
      "css" -> "text/css"
      "js" -> "application/javascript"
      "json" -> "application/json"
      "svg" -> "image/svg+xml"
      else -> "application/octet-stream"
    }
  }

  private var socket: ServerSocket? = null

  // Cada conexión se atiende en su propio hilo.
  fun start() {
    // Calling start again while running does nothing.
    if (socket != null) return
    socket = serve(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), "local-server", ::handle)
  }

  fun stop() {
    try {
      socket?.close()
    } catch (e: Exception) {
    }
    socket = null
  }

  private fun handle(sock: Socket) {
    sock.use {
      try {
        sock.soTimeout = 60_000
        val reader = sock.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val req = (reader.readLine() ?: return).split(" ")
        // The rest of the head is read so closing the socket does not reset the client.
        while (!reader.readLine().isNullOrEmpty()) {}
        val out = sock.getOutputStream()
        val name = URLDecoder.decode(req.getOrNull(1).orEmpty().substringBefore('?').removePrefix("/"), "UTF-8")
        val file = File(dir, name)
        // Only plain files directly inside dir; anything else is 404.
        if (req[0] != "GET" || name.isEmpty() || file.canonicalFile.parentFile != dir.canonicalFile || !file.isFile)
          return head(out, "404 Not Found", "text/plain", 0)
        head(out, "200 OK", mime(name), file.length())
        file.inputStream().use { it.copyTo(out, 65536) }
        out.flush()
      } catch (e: Exception) {
      }
    }
  }

  private fun head(out: OutputStream, status: String, type: String, length: Long) {
    out.write(
      ("HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: $length\r\n" +
        "Cache-Control: no-store\r\nConnection: close\r\n\r\n").toByteArray()
    )
    out.flush()
  }
}
