package com.raltevan.xiboplayer

/** Límites del modo local, los mismos que aplica UploadServer. */
object LocalLimits {
    val IMAGE_EXT = setOf("jpg", "jpeg", "png", "webp")
    val VIDEO_EXT = setOf("mp4", "mov", "webm")

    /** Nota de una línea en la tarjeta LOCAL. */
    val NOTE: String
        get() = tr("Videos de hasta 60 segundos · máximo 50 archivos",
            "Videos up to 60 seconds · at most 50 files")
}
