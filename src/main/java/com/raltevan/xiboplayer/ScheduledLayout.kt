/*
 * One schedule entry: a layout file, a millisecond window [from, to) and a priority.
 */
package com.raltevan.xiboplayer

data class ScheduledLayout(
    val file: String,
    val from: Long,
    val to: Long,
    val priority: Int,
)
