/*
 * Plays the photos and videos uploaded to LocalStore one after another in upload order, or shows a
 * branded panel with the upload QR and link when there is nothing to play. refresh reads the link
 * and the list again, then either keeps the current item or calls advance. advance clears the
 * stage, picks the item after current, and schedules the following step through the next runnable
 * for images or through the video's own listeners. Every timer runs on the main looper, and
 * release sets a flag that makes any later refresh or advance return at once.
 */
package com.raltevan.xiboplayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

/**
 * Modo local: pasa en orden las fotos y videos subidos desde el celular.
 * Sin archivos muestra el QR del enlace de subida; con archivos, si se pide, un QR chico en la esquina.
 */
@SuppressLint("ViewConstructor")
class LocalShowView(
    context: Context,
    private val store: LocalStore,
    private val cfg: Config,
    private val url: () -> String?,
    private val onMenu: () -> Unit,
) : FrameLayout(context) {

    private fun dp(v: Float) = Brand.dp(context, v).toInt()

    private val stage = FrameLayout(context)
    private val empty = FrameLayout(context)
    private val emptyTitle = text(30f, Color.WHITE, true)
    private val emptyMsg = text(18f, 0xFFDDDDDD.toInt(), false)
    private val emptyQr = ImageView(context)
    private val emptyLink = text(16f, 0xFFFFA366.toInt(), false)
    private val cornerQr = ImageView(context).apply { setBackgroundColor(Color.WHITE) }

    /**
     * The item on the stage, matched by id (its file name) to find the one that follows.
     */
    private var current: LocalStore.Item? = null
    /**
     * Kept so the listeners can check that they belong to the video still playing, and so release
     * can stop it.
     */
    private var video: VideoView? = null
    /**
     * The link last turned into QR bitmaps; null means there is no link, so there is no QR.
     */
    private var qrUrl: String? = null
    private var released = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * One shared instance, so removeCallbacks can cancel both a pending image timer and a posted
     * video error.
     */
    private val next = Runnable { advance() }

    init {
        setBackgroundColor(Color.BLACK)
        addView(stage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        empty.addView(BrandBackgroundView(context), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val col = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(24f), dp(16f), dp(24f), dp(16f))
        }
        col.addView(LogoView(context, dp(80f)))
        col.addView(emptyTitle)
        col.addView(emptyMsg)
        col.addView(emptyQr, LinearLayout.LayoutParams(dp(220f), dp(220f)).apply {
            topMargin = dp(16f); bottomMargin = dp(8f)
        })
        col.addView(emptyLink)
        empty.addView(col, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // empty is added after stage, so when visible it covers whatever stage holds; cornerQr and
        // the menu button are added later and draw above both.
        addView(empty, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        addView(cornerQr, LayoutParams(dp(110f), dp(110f), Gravity.BOTTOM or Gravity.END).apply {
            setMargins(dp(16f), dp(16f), dp(16f), dp(16f))
        })

        // Botón de menú para pantallas táctiles y control remoto.
        val menu = TextView(context).apply {
            text = "☰"
            textSize = 26f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            isFocusable = true
            isClickable = true
            background = Brand.rounded(0x88000000.toInt(), dp(24f).toFloat())
            // When a remote control focuses the button, its background turns orange so the
            // selection can be seen.
            setOnFocusChangeListener { v, f ->
                v.background = Brand.rounded(if (f) Brand.ORANGE else 0x88000000.toInt(), dp(24f).toFloat())
            }
            setOnClickListener { onMenu() }
        }
        addView(menu, LayoutParams(dp(48f), dp(48f), Gravity.TOP or Gravity.END).apply {
            setMargins(dp(16f), dp(16f), dp(16f), dp(16f))
        })

        // Builds the QR and shows the first item, or the empty panel, as soon as the view exists.
        refresh()
    }

    private fun text(size: Float, color: Int, bold: Boolean) = TextView(context).apply {
        textSize = size
        setTextColor(color)
        gravity = Gravity.CENTER
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /** Vuelve a leer la lista y los ajustes: lo borrado deja de verse, lo nuevo entra al ciclo. */
    fun refresh() {
        if (released) return
        val link = url()
        // The bitmaps are rebuilt only when the link changes, so repeated refresh calls with the
        // same link skip QR encoding; a null link clears both images.
        if (link != qrUrl) {
            qrUrl = link
            emptyQr.setImageBitmap(link?.let { Qr.bitmap(it, dp(220f)) })
            cornerQr.setImageBitmap(link?.let { Qr.bitmap(it, dp(110f)) })
        }
        emptyTitle.text = tr("SUBA SUS FOTOS Y VIDEOS", "UPLOAD YOUR PHOTOS AND VIDEOS")
        emptyMsg.text = if (link != null)
            tr("Escanee el código QR con su celular para subir fotos y videos.",
                "Scan the QR code with your phone to upload photos and videos.")
        else tr("Esta pantalla no tiene red. Conéctela a la red para subir fotos y videos desde su celular.",
            "This screen has no network. Connect it to the network to upload photos and videos from your phone.")
        emptyQr.visibility = if (link != null) View.VISIBLE else View.GONE
        emptyLink.text = link.orEmpty()

        val items = store.list()
        // A local copy of current, so the lambda below compares against a stable value.
        val cur = current
        // Sin nada en pantalla, o si borraron lo que se muestra, se pasa al siguiente.
        if (cur == null || items.none { it.id == cur.id }) advance(items)
        else showQr(true)
    }

    private fun showQr(playing: Boolean) {
        empty.visibility = if (playing) View.GONE else View.VISIBLE
        // The corner QR shows only while something plays, the localShowQr setting is on and a link
        // exists.
        cornerQr.visibility = if (playing && cfg.localShowQr && qrUrl != null) View.VISIBLE else View.GONE
    }

    /** Muestra el item que sigue al actual (por orden de subida), o el primero al dar la vuelta. */
    private fun advance(items: List<LocalStore.Item> = store.list()) {
        if (released) return
        main.removeCallbacks(next)
        video?.stopPlayback(); video = null
        stage.removeAllViews()
        val cur = current
        // Ids start with a zero-padded 13-digit time, so comparing the strings follows upload
        // order. With ids "100_a.jpg" and "200_b.mp4" and current "200_b.mp4", none is greater, so
        // the list wraps to "100_a.jpg". With no current item, the first one is taken.
        val item = items.firstOrNull { cur != null && it.id > cur.id } ?: items.firstOrNull()
        current = item
        // With an empty list no timer is set, so nothing plays until the next refresh.
        if (item == null) { showQr(false); return }
        showQr(true)
        if (item.isVideo) {
            val v = VideoView(context)
            video = v
            // The identity check means a late callback from a VideoView that has already been
            // replaced or stopped does nothing.
            v.setOnCompletionListener { if (video === v) advance() }
            // Returning true suppresses the error dialog; posting next rather than calling advance
            // directly lets removeCallbacks in advance or release cancel it.
            v.setOnErrorListener { _, _, _ -> if (video === v) main.post(next); true }
            v.setVideoPath(item.file.path)
            stage.addView(v, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
            v.start()
        } else {
            stage.addView(ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(decode(item))
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            // At least 1 second, so a setting of 0 or below cannot loop without pause; a setting
            // of 10 gives 10000 ms.
            main.postDelayed(next, cfg.localImageSeconds.coerceAtLeast(1) * 1000L)
        }
    }

    // Se reduce al tamaño de la pantalla para no llenar la memoria con fotos grandes.
    private fun decode(item: LocalStore.Item) = BitmapFactory.Options().let { o ->
        o.inJustDecodeBounds = true
        // This first pass only fills outWidth and outHeight; no pixels are loaded.
        BitmapFactory.decodeFile(item.file.path, o)
        val dm = resources.displayMetrics
        var s = 1
        // Doubles s while the image, halved once more, would still cover the screen on both sides.
        // For a 4000x3000 photo on 1920x1080: at s=1, 2000≥1920 and 1500≥1080, so s becomes 2; at
        // s=2, 1000<1920, so the loop stops and the photo decodes at 2000x1500.
        while (o.outWidth / (s * 2) >= dm.widthPixels && o.outHeight / (s * 2) >= dm.heightPixels) s *= 2
        BitmapFactory.decodeFile(item.file.path, BitmapFactory.Options().apply { inSampleSize = s })
    }

    /** Detiene el temporizador y el video. */
    fun release() {
        // The flag makes any later refresh or advance call return at once; the empty panel and the
        // corner QR are left as they are.
        released = true
        main.removeCallbacks(next)
        video?.stopPlayback(); video = null
        stage.removeAllViews()
    }
}
