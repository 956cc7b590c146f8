package com.raltevan.xiboplayer

/** A required file, described by its attribute map. */
data class RequiredFile(val attrs: Map<String, String>) {
    val type: String get() = attrs["type"].orEmpty()
    val id: String get() = attrs["id"].orEmpty()
    /**
     * Lowercased so checks against hex digests ignore case.
     */
    val md5: String get() = attrs["md5"].orEmpty().lowercase()
    /**
     * -1 when the size is missing or not a number.
     */
    val size: Long get() = attrs["size"]?.toLongOrNull() ?: -1L
    /** Cache file name: explicit saveAs, else <id>.xlf for layouts or the raw id. */
    val saveAs: String
        get() {
            val s = attrs["saveAs"].orEmpty()
            return when {
                s.isNotEmpty() -> s
                type == "layout" -> "$id.xlf"
                else -> id
            }
        }
}
