/*
 * Draws an animated full-screen backdrop that repaints itself every frame. onSizeChanged seeds
 * three particle lists sized by unit, and onDraw advances a shared clock and paints layers back to
 * front: grid floor, linked nodes, rising streaks, rings, drifting symbols, scan band and
 * scanlines, then a dark vignette. Particle positions are changed in place while drawing, so the
 * draw methods both animate and paint. The shared Paint objects p and glow get their color, alpha,
 * width or shader set before each use, and every shader is cleared after its fill so later solid
 * fills are not tinted.
 */
package com.raltevan.xiboplayer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Living tech background: perspective grid floor, constellation network,
 * scanlines, and drifting dollar holograms. Pure Canvas, hardware-accelerated.
 */
class BrandBackgroundView(context: Context) : View(context) {

    /**
     * A drifting network point; vx and vy are pixels per second, because drawNetwork scales them
     * by the frame delta.
     */
    private class Node(
        var x: Float,
        var y: Float,
        var vx: Float,
        var vy: Float
    )

    /**
     * A rising streak whose bright head sits at y and whose tail extends len pixels below it.
     */
    private class Stream(
        var x: Float,
        var y: Float,
        val speed: Float,
        val len: Float
    )

    /**
     * angle is in degrees and spin in degrees per second; because type comes from i % 3, three of
     * the nine symbols are bills and the rest are circled dollar signs.
     */
    private class Holo(
        var x: Float,
        var y: Float,
        val size: Float,
        val speed: Float,
        val type: Int, // 2 bill, otherwise circle dollar
        var angle: Float,
        val spin: Float
    )

    /**
     * A fixed seed gives every new view the same initial layout; respawns in drawStreams and
     * drawHolos draw from this same generator.
     */
    private val rnd = Random(11)
    private val nodes = ArrayList<Node>()
    private val streams = ArrayList<Stream>()
    private val holos = ArrayList<Holo>()

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }

    /**
     * time is seconds of animation built from clamped frame deltas, and last holds the previous
     * frame's nanoTime, with 0 meaning no frame has been drawn yet.
     */
    private var time = 0.0
    private var last = 0L
    /**
     * One hundredth of the shorter side, e.g. 10.8 px on a 1080x1920 view, so all sizes and speeds
     * scale with the screen.
     */
    private var unit = 1f
    private val rect = RectF()

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    /**
     * Every size change discards all particles and builds new ones; nodes start in the top 62% of
     * the height, above the horizon that drawGrid uses.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        nodes.clear()
        streams.clear()
        holos.clear()
        unit = min(w, h) / 100f
        repeat(55) {
            nodes.add(
                Node(
                    rnd.nextFloat() * w,
                    rnd.nextFloat() * h * 0.62f,
                    (rnd.nextFloat() - 0.5f) * 3f * unit,
                    (rnd.nextFloat() - 0.5f) * 2f * unit
                )
            )
        }
        repeat(26) {
            streams.add(
                Stream(
                    rnd.nextFloat() * w,
                    rnd.nextFloat() * h,
                    (8f + rnd.nextFloat() * 18f) * unit,
                    (6f + rnd.nextFloat() * 14f) * unit
                )
            )
        }
        repeat(9) { i ->
            holos.add(
                Holo(
                    rnd.nextFloat() * w,
                    rnd.nextFloat() * h,
                    (4f + rnd.nextFloat() * 4f) * unit,
                    (2f + rnd.nextFloat() * 3f) * unit,
                    i % 3,
                    rnd.nextFloat() * 360f,
                    (rnd.nextFloat() - 0.5f) * 30f
                )
            )
        }
    }

    override fun onDraw(c: Canvas) {
        val now = System.nanoTime()
        // The first frame advances nothing, and any gap over 0.05 s is clamped, so after a 2 s
        // stall time moves only 0.05 s and particles do not jump.
        val dt = if (last == 0L) 0f else ((now - last) / 1e9f).coerceAtMost(0.05f)
        last = now
        time += dt

        val w = width.toFloat()
        val h = height.toFloat()

        c.drawColor(Color.BLACK)
        drawGrid(c, w, h)
        drawNetwork(c, w, h, dt)
        drawStreams(c, w, h, dt)
        drawRings(c, w * 0.5f, h * 0.46f)
        drawHolos(c, w, h, dt)
        drawScan(c, w, h)

        // Vignette: transparent out to 55% of a radius of 0.75 times the longer side, then
        // darkening to alpha 200 black at that radius.
        p.shader = RadialGradient(
            w / 2f,
            h / 2f,
            max(w, h) * 0.75f,
            intArrayOf(Color.TRANSPARENT, Color.argb(200, 0, 0, 0)),
            floatArrayOf(0.55f, 1f),
            Shader.TileMode.CLAMP
        )
        c.drawRect(0f, 0f, w, h, p)
        p.shader = null

        // Requesting the next animation frame from inside onDraw keeps the loop running.
        postInvalidateOnAnimation()
    }

    /**
     * Draws the line twice: a halo four times as wide at a quarter of the alpha (200 gives 50),
     * then the sharp core on top.
     */
    private fun neon(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, color: Int, alpha: Int, width: Float) {
        glow.color = color
        glow.alpha = (alpha * 0.25f).toInt()
        glow.strokeWidth = width * 4f
        c.drawLine(x1, y1, x2, y2, glow)
        glow.alpha = alpha
        glow.strokeWidth = width
        c.drawLine(x1, y1, x2, y2, glow)
    }

    private fun drawGrid(c: Canvas, w: Float, h: Float) {
        val hy = h * 0.62f
        val orange = Brand.ORANGE

        // Horizon glow band.
        p.shader = LinearGradient(
            0f, hy - 18f * unit, 0f, hy + 4f * unit,
            intArrayOf(Color.TRANSPARENT, Color.argb(90, 255, 102, 0), Color.TRANSPARENT),
            floatArrayOf(0f, 0.8f, 1f), Shader.TileMode.CLAMP
        )
        c.drawRect(0f, hy - 18f * unit, w, hy + 4f * unit, p)
        p.shader = null

        // Horizon line.
        neon(c, 0f, hy, w, hy, orange, 200, 0.25f * unit)

        // Perspective radial lines converging at the horizon.
        val vx = w / 2f
        // 29 lines fan out: their top ends are 2.2 units apart at the horizon and their bottom
        // ends 11% of the width apart, so outer lines leave the screen sideways (i = 14 lands 1.54
        // widths from center).
        for (i in -14..14) {
            neon(c, vx + i * 2.2f * unit, hy, vx + i * w * 0.11f, h, orange, 70, 0.15f * unit)
        }

        // Horizontal grid lines with perspective spacing moving toward viewer.
        val phase = ((time * 0.35) % 1).toFloat()
        val lines = 12
        for (i in 0 until lines) {
            val t = ((i + phase) / lines)
            val y = hy + (h - hy) * (t * t)
            val a = (40 + (t * 180)).toInt().coerceAtMost(220)
            neon(c, 0f, y, w, y, orange, a, (0.1f + t * 0.25f) * unit)
        }
    }

    private fun drawNetwork(c: Canvas, w: Float, h: Float, dt: Float) {
        for (n in nodes) {
            n.x += n.vx * dt
            n.y += n.vy * dt
            // A node past an edge has its velocity reversed so it drifts back; its position is not
            // clamped.
            if (n.x < 0 || n.x > w) n.vx = -n.vx
            if (n.y < 0 || n.y > h * 0.62f) n.vy = -n.vy
        }
        val linkDist = 16f * unit
        glow.strokeWidth = unit * 0.12f
        // Checks every pair (1485 for 55 nodes) and compares squared distances so far pairs skip
        // the sqrt; link alpha fades linearly, giving 35 at half of linkDist.
        for (i in nodes.indices) {
            for (j in i + 1 until nodes.size) {
                val a = nodes[i]
                val b = nodes[j]
                val dx = a.x - b.x
                val dy = a.y - b.y
                val d2 = dx * dx + dy * dy
                if (d2 < linkDist * linkDist) {
                    val d = sqrt(d2)
                    val strength = 1f - d / linkDist
                    glow.color = Color.WHITE
                    glow.alpha = (strength * 70).toInt()
                    c.drawLine(a.x, a.y, b.x, b.y, glow)
                }
            }
        }
        var i = 0
        for (n in nodes) {
            // Offsetting the phase by index keeps nodes from pulsing in step; every fourth node is
            // orange.
            val pulse = 0.5f + 0.5f * sin(time * 2 + i).toFloat()
            p.color = if (i % 4 == 0) Brand.ORANGE else Color.WHITE
            // Alpha is set after color because assigning a color also replaces the alpha.
            p.alpha = (60 * pulse).toInt()
            c.drawCircle(n.x, n.y, unit * 1.2f, p)
            p.alpha = (150 + 100 * pulse).toInt()
            c.drawCircle(n.x, n.y, unit * 0.35f, p)
            i++
        }
    }

    private fun drawStreams(c: Canvas, w: Float, h: Float, dt: Float) {
        for (s in streams) {
            s.y -= s.speed * dt
            // Once the tail clears the top, the streak respawns below the bottom edge, up to 30%
            // of the height lower, at a new x.
            if (s.y + s.len < 0) {
                s.y = h + rnd.nextFloat() * h * 0.3f
                s.x = rnd.nextFloat() * w
            }
            p.shader = LinearGradient(
                s.x, s.y, s.x, s.y + s.len,
                intArrayOf(Color.argb(220, 255, 140, 40), Color.TRANSPARENT),
                null, Shader.TileMode.CLAMP
            )
            c.drawRect(s.x - unit * 0.12f, s.y, s.x + unit * 0.12f, s.y + s.len, p)
            p.shader = null
            p.color = Color.WHITE
            p.alpha = 230
            c.drawCircle(s.x, s.y, unit * 0.3f, p)
        }
    }

    private fun drawRings(c: Canvas, cx: Float, cy: Float) {
        // Ring radii are 34, 40.5, 47 and 53.5 units; rings alternate direction at 12, 21, 30 and
        // 39 degrees per second and have 3, 5, 7 and 9 dashes, each filling 55% of its slot.
        val base = 34f * unit
        glow.color = Brand.ORANGE
        // Rotating dashed rings.
        for (i in 0 until 4) {
            val r = base + unit * 6.5f * i
            val dir = if (i % 2 == 0) 1f else -1f
            val rot = ((time * (12f + 9f * i) * dir) % 360).toFloat()
            rect.set(cx - r, cy - r, cx + r, cy + r)
            val parts = 3 + i * 2
            val sweep = 360f / parts
            for (k in 0 until parts) {
                // faint glow layer
                glow.alpha = 25
                glow.strokeWidth = unit * (1.6f - 0.25f * i)
                c.drawArc(rect, rot + k * sweep, sweep * 0.55f, false, glow)
                glow.alpha = 130 - i * 20
                glow.strokeWidth = unit * (0.35f - 0.05f * i)
                c.drawArc(rect, rot + k * sweep, sweep * 0.55f, false, glow)
            }
        }
        // Ticked compass ring.
        val tr = base + unit * 24f
        c.save()
        c.rotate((-time * 6 % 360).toFloat(), cx, cy)
        glow.color = Color.WHITE
        glow.strokeWidth = unit * 0.15f
        for (d in 0 until 72) {
            val major = d % 6 == 0
            glow.alpha = if (major) 120 else 45
            val tickLen = if (major) unit * 2.2f else unit * 1.0f
            c.drawLine(cx, cy - tr, cx, cy - tr - tickLen, glow)
            c.rotate(5f, cx, cy)
        }
        c.restore()
        // Pulsing core.
        val pulse = ((time * 0.5) % 1).toFloat()
        glow.color = Brand.ORANGE
        glow.alpha = ((1f - pulse) * 120).toInt()
        glow.strokeWidth = unit * 0.3f
        c.drawCircle(cx, cy, base * (0.6f + pulse * 1.4f), glow)
    }

    private fun drawHolos(c: Canvas, w: Float, h: Float, dt: Float) {
        // The scan band runs from 10% above the top to 10% below the bottom about every 8.3 s;
        // drawScan uses the same formula so the symbols light up exactly as the band passes.
        val scanY = ((time * 0.12) % 1).toFloat() * h * 1.2f - h * 0.1f
        for (ho in holos) {
            ho.y -= ho.speed * dt
            ho.angle = (ho.angle + ho.spin * dt) % 360f
            if (ho.y < -ho.size * 3f) {
                ho.y = h + ho.size * 3f
                ho.x = rnd.nextFloat() * w
            }
            // Brightness is 1 at the scan line and falls to 0 twelve units away, giving alpha 55
            // to 255; at 6 units away it is 0.5, so alpha is 155. Above 0.2 the symbol turns
            // white.
            val nearScan = (1f - abs(ho.y - scanY) / (unit * 12f)).coerceIn(0f, 1f)
            val a = (55 + 200 * nearScan).toInt()
            c.save()
            c.translate(ho.x, ho.y)
            c.rotate(ho.angle)
            glow.color = if (nearScan > 0.2f) Color.WHITE else Brand.ORANGE
            if (ho.type == 2) {
                // Bill shape.
                val bw = ho.size * 2.6f
                val bh = bw * 0.63f
                rect.set(-bw / 2, -bh / 2, bw / 2, bh / 2)
                glow.alpha = a / 4
                glow.strokeWidth = unit * 1.2f
                c.drawRoundRect(rect, unit, unit, glow)
                glow.alpha = a
                glow.strokeWidth = unit * 0.25f
                c.drawRoundRect(rect, unit, unit, glow)
                c.drawLine(-bw / 2, -bh * 0.18f, bw / 2, -bh * 0.18f, glow)
                // small seal mark
                rect.set(-bw * 0.38f, bh * 0.05f, -bw * 0.2f, bh * 0.28f)
                c.drawRoundRect(rect, unit * 0.4f, unit * 0.4f, glow)
            } else {
                glow.alpha = a / 4
                glow.strokeWidth = unit * 1.2f
                c.drawCircle(0f, 0f, ho.size, glow)
                glow.alpha = a
                glow.strokeWidth = unit * 0.25f
                c.drawCircle(0f, 0f, ho.size, glow)
                text.textSize = ho.size * 1.25f
                // The text color is set before its alpha, since setting the color resets the
                // alpha.
                text.color = glow.color
                text.alpha = a
                c.drawText("$", 0f, ho.size * 0.45f, text)
            }
            c.restore()
        }
    }

    private fun drawScan(c: Canvas, w: Float, h: Float) {
        val scanY = ((time * 0.12) % 1).toFloat() * h * 1.2f - h * 0.1f
        // Leading trail.
        p.shader = LinearGradient(
            0f, scanY - 10f * unit, 0f, scanY,
            intArrayOf(Color.TRANSPARENT, Color.argb(40, 255, 102, 0)),
            null, Shader.TileMode.CLAMP
        )
        c.drawRect(0f, scanY - 10f * unit, w, scanY, p)
        p.shader = null
        neon(c, 0f, scanY, w, scanY, Brand.ORANGE, 120, 0.12f * unit)

        // Static scanlines.
        p.color = Color.WHITE
        // A faint 1 px line every 0.8 units gives the screen-wide scanline texture.
        p.alpha = 6
        var y = 0f
        while (y < h) {
            c.drawRect(0f, y, w, y + 1f, p)
            y += unit * 0.8f
        }
    }
}
