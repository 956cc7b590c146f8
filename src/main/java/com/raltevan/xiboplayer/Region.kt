package com.raltevan.xiboplayer

/** A rectangular area of the layout, stacked by [zIndex], showing widgets. */
data class Region(
    val id: String,
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
    val zIndex: Int,
    val loop: Boolean,
    val widgets: List<Widget>,
)
