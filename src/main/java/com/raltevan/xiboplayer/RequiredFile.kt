package com.raltevan.xiboplayer

/** A required file, described by its attribute map. */
data class RequiredFile(val a: Map<String, String>) {
    val type: String get() = a["type"].orEmpty()
    val id: String get() = a["id"].orEmpty()
    /**
     * Lowercased so checks against hex digests ignore case.
     */
    val md5: String get() = a["md5"].orEmpty().lowercase()
    /**
     * -1 when the size is missing or not a number.
     */
    val size: Long get() = a["size"]?.toLongOrNull() ?: -1L
    /** Cache file name: explicit saveAs, else <id>.xlf for layouts or the raw id. */
    val saveAs: String
        get() {
            val s = a["saveAs"].orEmpty()
            return when {
                s.isNotEmpty() -> s
                type == "layout" -> "$id.xlf"
                else -> id
            }
        }
}
