package com.raltevan.xiboplayer

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue

/**
 * Brand palette and drawing helpers. Kept in one place so every
 * screen uses the exact same colors and looks consistent.
 */
object Brand {
    /**
     * Literals above 0x7FFFFFFF are Long; toInt keeps the 32 ARGB bits as the Int that color APIs
     * take.
     */
    const val ORANGE = 0xFFFF6600.toInt()
    const val ORANGE_DARK = 0xFFC94F00.toInt()
    const val INK = 0xFF0B0B0F.toInt()

    const val PHONE = "555-010-0123"

    /** Converts dp to px. */
    fun dp(c: Context, v: Float): Float =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            v,
            c.resources.displayMetrics
        )

    /** Rounded rectangle drawable with a solid fill and optional stroked border. */
    fun rounded(
        color: Int,
        radius: Float,
        stroke: Int = 0,
        strokeColor: Int = 0
    ): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
        // A stroke of zero or less draws no border, and strokeColor is then ignored.
        if (stroke > 0) setStroke(stroke, strokeColor)
    }
}
