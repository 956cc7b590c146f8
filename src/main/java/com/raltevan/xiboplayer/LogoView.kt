/*
 * Draws an animated logo. Each onDraw derives every moving value from seconds since construction
 * and then requests another frame, so the animation runs as long as the view keeps being drawn.
 * Each frame paints a squashed, pulsing amber halo, then the logo with a white sheen confined to
 * its opaque pixels.
 */
package com.raltevan.xiboplayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.min
import kotlin.math.sin

/**
 * Animación de espera de la marca: el logo vivo — respiración, halo ámbar
 * pulsante y un destello que cruza la pieza cada pocos segundos.
 */
@SuppressLint("ViewConstructor")
class LogoView(context: Context, private val logoHeightPx: Int) : View(context) {

    private val bmp = BitmapFactory.decodeResource(resources, R.drawable.logo)
    private val aspect = bmp.width.toFloat() / bmp.height
    private val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shine = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) }
    private val dst = RectF()
    private val start = System.nanoTime()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for 1.2× the logo width and 1.35× its height to leave margins; a 64px height with
        // an aspect of 2 gives 153×86.
        setMeasuredDimension(
            resolveSize((logoHeightPx * aspect * 1.2f).toInt(), widthMeasureSpec),
            resolveSize((logoHeightPx * 1.35f).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(c: Canvas) {
        val t = (System.nanoTime() - start) / 1e9f
        val w = width.toFloat()
        val h = height.toFloat()
        val pulse = 1f + 0.025f * sin(t * 1.6f)                      // respiración
        // Takes the smallest height that still keeps the onMeasure margins, so a smaller view
        // shrinks the logo; the pulse then varies it by ±2.5%.
        val baseH = min(logoHeightPx.toFloat(), min(h / 1.35f, w / 1.2f / aspect)) * pulse
        val baseW = baseH * aspect
        val cx = w / 2f
        val cy = h / 2f + baseH * 0.05f * sin(t * 1.1f)              // deriva vertical suave
        dst.set(cx - baseW / 2f, cy - baseH / 2f, cx + baseW / 2f, cy + baseH / 2f)

        // Halo ámbar pulsante, achatado verticalmente, centrado en el logo.
        val glow01 = 0.55f + 0.45f * (0.5f + 0.5f * sin(t * 2.2f))
        glow.shader = RadialGradient(
            cx, cy, baseW * 0.62f,
            intArrayOf(
                Color.argb((110 * glow01).toInt(), 0xFF, 0x66, 0x00),
                Color.argb((35 * glow01).toInt(), 0xFF, 0x66, 0x00),
                Color.TRANSPARENT,
            ),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP
        )
        // The 0.55 vertical scale turns the circle into an ellipse; save/restore keeps that scale
        // off the logo drawn next.
        c.save(); c.scale(1f, 0.55f, cx, cy); c.drawCircle(cx, cy, baseW * 0.62f, glow); c.restore()

        // El logo, con un destello que cruza la pieza cada ~4,5 s.
        val layer = c.saveLayer(dst, null)
        // The layer is bounded to dst, and SRC_ATOP in the shine paint only paints over pixels
        // this bitmap left in the layer, so the sheen follows the logo's shape.
        c.drawBitmap(bmp, null, dst, bmpPaint)
        val period = 4.5f
        // pt goes from 0 to 1 over the first 1.3 s of each 4.5 s cycle; for the remaining 3.2 s it
        // is at least 1 and no shine is drawn.
        val pt = (t % period) / 1.3f
        if (pt < 1f) {
            val x = dst.left - baseW * 0.4f + (baseW * 1.8f) * pt
            val hw = baseW * 0.18f
            shine.shader = LinearGradient(
                x - hw, dst.top, x + hw, dst.bottom,
                intArrayOf(Color.TRANSPARENT, Color.argb(150, 255, 255, 255), Color.TRANSPARENT),
                null, Shader.TileMode.CLAMP
            )
            c.drawRect(dst, shine)
        }
        c.restoreToCount(layer)

        postInvalidateOnAnimation()
    }
}
