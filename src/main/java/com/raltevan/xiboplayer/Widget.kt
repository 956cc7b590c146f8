/*
 * Holds one widget's fields; uri reads the "uri" option, or an empty string if it is absent.
 */
package com.raltevan.xiboplayer

data class Widget(
    val id: String, val type: String, val render: String,
    val duration: Int, val useDuration: Boolean,
    val options: Map<String, String>
) { val uri: String get() = options["uri"] ?: "" }
