/*
 * Builds a full-screen branded panel: a background view fills the frame, and above it sits a
 * vertical stack with a logo on top and, below it, a row holding the text column plus an optional
 * side view. The landscape or portrait choice is made once in init by comparing display width with
 * height, and it is not recomputed later. Init creates every view, nests them in LinearLayouts and
 * starts an endless pulse on the phone badge. Callers then fill in the texts through set.
 */
package com.raltevan.xiboplayer

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.view.animation.AccelerateDecelerateInterpolator

/**
 * Pantalla de marca con título, mensaje, teléfono de contacto y detalle.
 *
 * Layout responsivo: logo arriba y, debajo, la columna de contenido junto al
 * slot opcional [side]; en landscape [side] va a la derecha, en portrait debajo.
 */
class BrandScreen(context: Context, side: View? = null) : FrameLayout(context) {

    /**
     * Title, message and detail are public so callers can reach them directly, while set is the
     * usual way to change all three together.
     */
    val title: TextView
    val message: TextView
    val detail: TextView
    /**
     * Private and given fixed text in init; after construction only the pulse animation changes
     * it.
     */
    private val phone: TextView
    /** The phone badge's endless pulse; it is cancelled when the screen leaves its window. */
    private val pulse: ObjectAnimator

    init {
        // A clickable frame consumes touch events, so taps on the panel do not reach views
        // underneath it.
        isClickable = true

        // Added first so it draws beneath the content added at the end of init.
        addView(BrandBackgroundView(context), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Because the test uses >=, a square screen such as 1080x1080 counts as landscape and gets
        // a horizontal row.
        val landscape = resources.displayMetrics.widthPixels >= resources.displayMetrics.heightPixels
        fun dp(v: Float) = Brand.dp(context, v)

        // Bloque de texto + CTA naranja grande.
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }

        title = TextView(context).apply {
            textSize = 34f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(4f).toInt())
            letterSpacing = 0.04f
        }
        message = TextView(context).apply {
            textSize = 18f
            // The ARGB literal is a Long in Kotlin because it exceeds Int.MAX_VALUE, so toInt is
            // needed to get the packed colour int.
            setTextColor(0xFFDDDDDD.toInt())
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.15f)
        }
        val callout = TextView(context).apply {
            text = tr("LLAME PARA ACTIVAR EL SERVICIO", "CALL TO ACTIVATE THE SERVICE")
            textSize = 15f
            setTextColor(0xFFBBBBBB.toInt())
            gravity = Gravity.CENTER
            letterSpacing = 0.12f
            setPadding(0, dp(20f).toInt(), 0, dp(6f).toInt())
        }
        phone = TextView(context).apply {
            text = "☎  555-555-0100"
            textSize = 46f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = Brand.rounded(Brand.ORANGE, dp(40f))
            setPadding(dp(34f).toInt(), dp(8f).toInt(), dp(34f).toInt(), dp(10f).toInt())
            elevation = dp(6f)
        }
        detail = TextView(context).apply {
            textSize = 13f
            setTextColor(0xFF9A9AA6.toInt())
            gravity = Gravity.CENTER
            setPadding(0, dp(18f).toInt(), 0, 0)
        }

        column.addView(title)
        column.addView(message)
        column.addView(callout)
        // WRAP_CONTENT, so the badge keeps its own width and the column's horizontal centring
        // places it, instead of it stretching across the column.
        column.addView(phone, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        column.addView(detail)

        // Fila: columna + side opcional.
        val row = LinearLayout(context).apply {
            orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(28f).toInt(), 0, dp(28f).toInt(), 0)
        }
        // In landscape with a side view, the column gets width 0 and weight 1.1 against the side's
        // 0.9, so it takes 1.1/2.0 = 55% of the leftover width. In every other case it wraps its
        // content and has no weight.
        row.addView(column, LinearLayout.LayoutParams(
            if (landscape && side != null) 0 else LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            if (landscape && side != null) 1.1f else 0f))
        if (side != null) {
            // Landscape puts the side view to the right with a left margin, and portrait stretches
            // it full width below the column with a top margin.
            val lp = if (landscape) {
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.9f).apply { leftMargin = dp(36f).toInt() }
            } else LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(24f).toInt() }
            row.addView(side, lp)
        }

        // Contenido principal: logo arriba, fila de info debajo.
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(0, dp(16f).toInt(), 0, dp(16f).toInt())
        }
        val logo = LogoView(context, dp(if (landscape) 110f else 96f).toInt())
        content.addView(logo, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(6f).toInt()
        })
        // The row is full width so that its horizontal padding and weights are measured against
        // the screen width.
        content.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Pulso leve del botón de llamada.
        pulse = ObjectAnimator.ofFloat(phone, View.SCALE_X, 1f, 1.06f).apply {
            duration = 900
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { phone.scaleY = phone.scaleX }
            start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!pulse.isStarted) pulse.start()
    }

    override fun onDetachedFromWindow() {
        pulse.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Replaces all three texts. An empty det, which is the default, makes detail GONE, so it takes
     * no space and its top padding disappears too.
     */
    fun set(t: String, msg: String, det: String = "") {
        title.text = t
        message.text = msg
        detail.text = det
        detail.visibility = if (det.isEmpty()) View.GONE else View.VISIBLE
    }
}
