/*
 * Builds a full-screen chooser for a remote control on top of a BrandBackgroundView. A centred
 * column holds the animated logo, a title, a hint, two mode cards and an activation-code link.
 * Activating a card calls onPick with "web" or "local", and the link calls onActivation; the view
 * itself only restyles focused items. The card matching current gets a CURRENT badge and initial
 * focus; any other value of current shows no badge and focuses the web card.
 */
package com.raltevan.xiboplayer

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Pantalla de elección de modo, apta para control remoto.
 * Tarjetas enfocables con flechas y OK: "WEB" y "LOCAL" (sube fotos/videos
 * desde un móvil por código QR). La elección se notifica vía [onPick].
 */
class ModeChooserView(
    context: Context,
    current: String,
    private val onPick: (String) -> Unit,
    private val onActivation: () -> Unit,
) : FrameLayout(context) {

    /**
     * Shorthand for Brand.dp with this view's context; results are truncated with toInt wherever a
     * pixel count is needed.
     */
    private fun dp(v: Float) = Brand.dp(context, v)

    init {
        isClickable = true // consume los toques para que no lleguen a las vistas de debajo

        // Capas: plano de marca + la interfaz.
        addView(BrandBackgroundView(context), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // En TV (visor horizontal) las tarjetas quedan una junto a la otra; en
        // teléfono apiladas. Se decide por la orientación actual del dispositivo/emulador.
        val dm = resources.displayMetrics
        // A square display counts as horizontal; this is read once, so the row orientation is
        // fixed for this instance.
        val isTv = dm.widthPixels >= dm.heightPixels

        val col = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(16f).toInt(), dp(16f).toInt(), dp(16f).toInt(), dp(16f).toInt())
        }

        // Logo limited to a 64dp height; LogoView adds its own margins around it.
        col.addView(LogoView(context, dp(64f).toInt()))

        col.addView(TextView(context).apply {
            text = tr("¿QUÉ CONTENIDO QUIERE MOSTRAR?", "WHAT CONTENT DO YOU WANT TO SHOW?")
            textSize = 26f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            letterSpacing = 0.04f
        })
        col.addView(TextView(context).apply {
            text = tr("Use las flechas del control y pulse OK", "Use the remote arrows and press OK")
            textSize = 14f
            setTextColor(0xFF9A9AA6.toInt())
            gravity = Gravity.CENTER
            setPadding(0, dp(2f).toInt(), 0, dp(14f).toInt())
        })

        val row = LinearLayout(context).apply {
            orientation = if (isTv) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        // The web card has no note line, and its badge shows only when current is exactly "web".
        val webCard = card("🌐", "WEB",
            tr("Muestra el contenido que se envía desde el servidor de Acme Display.",
                "Shows the content sent from the Acme Display server."),
            null, current == "web") { onPick("web") }
        // The local card adds the LocalLimits note, prefixed with a warning sign.
        val localCard = card("📱", "LOCAL",
            tr("Suba sus propias fotos y videos desde su celular con un código QR.",
                "Upload your own photos and videos from your phone with a QR code."),
            "⚠ ${LocalLimits.NOTE}", current == "local") { onPick("local") }
        // Horizontal rows use fixed 360dp cards side by side; vertical rows stretch each card to
        // full width.
        val cardW = if (isTv) dp(360f).toInt() else LinearLayout.LayoutParams.MATCH_PARENT
        val mg = dp(12f).toInt()
        // 12dp margins on every side leave 24dp between adjacent cards.
        row.addView(webCard, LinearLayout.LayoutParams(cardW, LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(mg, mg, mg, mg) })
        row.addView(localCard, LinearLayout.LayoutParams(cardW, LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(mg, mg, mg, mg) })
        col.addView(row)

        // Enlace al código de activación.
        val activate = TextView(context).apply {
            text = tr("Código de activación", "Activation code")
            textSize = 14f
            setTextColor(0xFFBBBBBB.toInt())
            gravity = Gravity.CENTER
            isFocusable = true
            isClickable = true
            setPadding(dp(18f).toInt(), dp(8f).toInt(), dp(18f).toInt(), dp(8f).toInt())
            background = Brand.rounded(0, dp(20f), dp(1f).toInt(), 0xFF44444F.toInt())
        }
        // On focus, passes 0x33FF6600, a 2dp width and Brand.ORANGE in place of 0, 1dp and the
        // grey set at creation, and turns the text white; losing focus restores the creation
        // values.
        activate.setOnFocusChangeListener { v, focused ->
            v.background = Brand.rounded(if (focused) 0x33FF6600 else 0, dp(20f),
                (if (focused) dp(2f) else dp(1f)).toInt(),
                if (focused) Brand.ORANGE else 0xFF44444F.toInt())
            (v as TextView).setTextColor(if (focused) Color.WHITE else 0xFFBBBBBB.toInt())
        }
        activate.setOnClickListener { onActivation() }
        col.addView(activate, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10f).toInt() })

        // Added after the background so the column draws and takes focus above it.
        addView(col, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Foco inicial en la opción actual.
        post { (if (current == "local") localCard else webCard).requestFocus() }
    }

    /**
     * Builds one focusable, clickable card: icon, title, a CURRENT badge only when isCurrent, the
     * description, and the orange note only when note is non-null. A focus change swaps the
     * background through cardBg and animates both scales to 1.06, or back to 1, over 150 ms; a
     * click runs the given callback.
     */
    private fun card(icon: String, title: String, desc: String, note: String?,
                     isCurrent: Boolean, click: () -> Unit): LinearLayout {
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20f).toInt(), dp(20f).toInt(), dp(20f).toInt(), dp(20f).toInt())
            isFocusable = true
            isClickable = true
            background = cardBg(false)
            setOnFocusChangeListener { v, focused ->
                v.background = cardBg(focused)
                // A 360dp card grows about 21.6dp, 10.8dp per side, which stays inside its 12dp
                // margin; scaling does not trigger a new layout.
                v.animate().scaleX(if (focused) 1.06f else 1f).scaleY(if (focused) 1.06f else 1f)
                    .setDuration(150).start()
            }
            setOnClickListener { click() }
        }
        card.addView(TextView(context).apply { text = icon; textSize = 40f; gravity = Gravity.CENTER })
        card.addView(TextView(context).apply {
            text = title; textSize = 28f; setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD; letterSpacing = 0.12f; gravity = Gravity.CENTER
        })
        if (isCurrent) card.addView(TextView(context).apply {
            text = tr("ACTUAL", "CURRENT"); textSize = 11f; setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD; letterSpacing = 0.1f
            background = Brand.rounded(Brand.ORANGE, dp(10f))
            setPadding(dp(10f).toInt(), dp(2f).toInt(), dp(10f).toInt(), dp(2f).toInt())
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2f).toInt() })
        card.addView(TextView(context).apply {
            text = desc; textSize = 15f; setTextColor(0xFFD0D0D8.toInt()); gravity = Gravity.CENTER
            setPadding(0, dp(8f).toInt(), 0, 0); setLineSpacing(0f, 1.1f)
        })
        if (note != null) card.addView(TextView(context).apply {
            text = note; textSize = 13f; setTextColor(0xFFFFA366.toInt()); gravity = Gravity.CENTER
            setPadding(0, dp(8f).toInt(), 0, 0)
        })
        return card
    }

    /**
     * Focused cards pass the more opaque 0xF0221308, a 3dp width and Brand.ORANGE to
     * Brand.rounded; unfocused ones pass 0xCC111118, 1.5dp and a grey. toInt truncates, so at
     * density 1 the 1.5dp becomes 1px.
     */
    private fun cardBg(focused: Boolean) = Brand.rounded(
        if (focused) 0xF0221308.toInt() else 0xCC111118.toInt(), dp(22f),
        (if (focused) dp(3f) else dp(1.5f)).toInt(), if (focused) Brand.ORANGE else 0xFF33333F.toInt()
    )
}
