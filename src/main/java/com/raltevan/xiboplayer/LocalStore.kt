package com.raltevan.xiboplayer

import android.content.Context
import java.io.File

/**
 * Fotos y videos subidos desde el celular para el modo local.
 * Nombre de archivo: "<13 dígitos de milisegundos>_<nombre legible>.<ext>", así el orden
 * alfabético es el orden de subida y el nombre original se recupera del archivo.
 */
class LocalStore(context: Context) {
    val dir: File = File(context.filesDir, "local").apply { mkdirs() }

    /** Nuevo nombre único; dos subidas en el mismo milisegundo toman el siguiente. */
    fun newName(origName: String): String = synchronized(LocalStore::class.java) {
        val ext = origName.substringAfterLast('.', "").lowercase()
        val base = origName.substringAfterLast('/').substringBeforeLast('.')
            .replace(Regex("[^\\p{L}\\p{N} ._-]"), "_").trim().take(80).ifEmpty { "file" }
        val t = maxOf(System.currentTimeMillis(), last + 1)
        last = t
        "${t.toString().padStart(13, '0')}_$base.$ext"
    }

    fun list(): List<Item> = (dir.listFiles() ?: emptyArray())
        .filter { f ->
            val ext = f.name.substringAfterLast('.', "").lowercase()
            f.isFile && !f.name.startsWith(".") &&
                (ext in LocalLimits.IMAGE_EXT || ext in LocalLimits.VIDEO_EXT)
        }
        .sortedBy { it.name }
        .map { Item(it) }

    fun find(id: String): File? = list().firstOrNull { it.id == id }?.file

    class Item(val file: File) {
        val id: String get() = file.name
        /** "1700000000000_Foto playa.jpg" → "Foto playa.jpg". */
        val displayName: String get() = file.name.substringAfter('_')
        val isVideo: Boolean get() = file.name.substringAfterLast('.', "").lowercase() in LocalLimits.VIDEO_EXT
    }

    private companion object {
        // Último milisegundo dado por newName (para todo el proceso).
        var last = 0L
    }
}
