package com.raltevan.xiboplayer

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import java.io.File

/**
 * Reproduce un layout: el área del layout escalada y centrada, con una caja por región.
 * [onFinished] se llama una vez, cuando todas las regiones han pasado sus widgets al menos una vez.
 */
class LayoutView(
    context: Context,
    val layout: Layout,
    private val dir: File,
    private val onFinished: () -> Unit,
) : FrameLayout(context) {

    private val timers = Handler(Looper.getMainLooper())
    private val area = FrameLayout(context)
    private val players: List<RegionPlayer>
    private var finished = false
    private var released = false

    init {
        setBackgroundColor(Color.BLACK)
        area.setBackgroundColor(Color.parseColor(layout.bgColor))
        if (layout.background.isNotEmpty()) area.addView(ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            setImageBitmap(BitmapFactory.decodeFile(File(dir, layout.background).path))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Regiones en el orden de Layout.parse (zIndex): la última queda encima.
        players = layout.regions.map { r ->
            val box = FrameLayout(context)
            area.addView(box, LayoutParams(0, 0))
            RegionPlayer(r, box)
        }
        addView(area, LayoutParams(0, 0, Gravity.CENTER))
    }

    /** Escala con el tamaño recibido: se ajusta el layout a la vista sin deformarlo. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val s = minOf(MeasureSpec.getSize(widthMeasureSpec) / layout.width,
            MeasureSpec.getSize(heightMeasureSpec) / layout.height)
        area.layoutParams.width = (layout.width * s).toInt()
        area.layoutParams.height = (layout.height * s).toInt()
        for (p in players) (p.box.layoutParams as LayoutParams).apply {
            leftMargin = (p.region.left * s).toInt()
            topMargin = (p.region.top * s).toInt()
            width = (p.region.width * s).toInt()
            height = (p.region.height * s).toInt()
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun start() {
        players.forEach { it.start() }
        // Sin regiones tampoco termina al instante.
        if (players.isEmpty()) timers.postDelayed({ finish() }, 10_000)
    }

    /** Para temporizadores, videos y WebViews; después no hay más callbacks. */
    fun release() {
        released = true
        timers.removeCallbacksAndMessages(null)
        players.forEach { it.clear() }
    }

    private fun finish() {
        if (finished || released) return
        finished = true
        onFinished()
    }

    private inner class RegionPlayer(val region: Region, val box: FrameLayout) {
        private val items = region.widgets.filter { it.kind() != Kind.SKIP }
        private var index = 0
        var ended = false
        private val next = Runnable { advance() }

        fun start() {
            // Región sin nada que mostrar: cuenta como terminada tras los 10 s por defecto.
            if (items.isEmpty()) timers.postDelayed({ end() }, 10_000) else show(0)
        }

        private fun show(i: Int) {
            index = i
            clear()
            val w = items[i]
            box.addView(viewFor(w), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            if (w.kind() != Kind.VIDEO || w.useDuration) timers.postDelayed(next, w.duration * 1000L)
        }

        private fun viewFor(w: Widget): View = when (w.kind()) {
            Kind.IMAGE -> ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(BitmapFactory.decodeFile(File(dir, w.uri).path))
            }
            Kind.VIDEO -> VideoView(context).apply {
                setVideoPath(File(dir, w.uri).path)
                if (!w.useDuration) setOnCompletionListener { advance() }
                // true: sin diálogo de error; el error también termina el video.
                setOnErrorListener { _, _, _ -> if (!w.useDuration) advance(); true }
                start()
            }
            Kind.WEB_URL -> web(w.webUrl())
            else -> web("http://127.0.0.1:${LocalServer.PORT}/${resourceName(layout.id, region.id, w.id)}")
        }

        private fun web(url: String) = WebView(context).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient() // los enlaces se abren aquí, no en un navegador
            setBackgroundColor(Color.TRANSPARENT)
            loadUrl(url)
        }

        private fun advance() {
            if (released) return
            if (index < items.size - 1) { show(index + 1); return }
            end()
            // Repite desde el primero si hay varios o loop; si no, el último se queda.
            if (items.size > 1 || region.loop) show(0)
        }

        private fun end() {
            ended = true
            if (players.all { it.ended }) finish()
        }

        fun clear() {
            timers.removeCallbacks(next)
            val old = (0 until box.childCount).map { box.getChildAt(it) }
            box.removeAllViews()
            for (v in old) when (v) {
                is VideoView -> v.stopPlayback()
                is WebView -> v.destroy() // ya fuera de la vista, como pide WebView
            }
        }
    }
}
