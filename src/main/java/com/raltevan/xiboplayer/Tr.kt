package com.raltevan.xiboplayer

import java.util.Locale

/** Texto en español si el idioma del equipo es español; si no, en inglés. */
fun tr(es: String, en: String): String = if (Locale.getDefault().language == "es") es else en
