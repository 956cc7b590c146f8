/*
 * A full-screen black overlay plays a startup animation and then removes itself. The logo fades,
 * scales and rotates in, an orange bar grows from left to right, the logo bounces, and the whole
 * view fades out. After the sequence ends the view detaches from its parent and calls onDone.
 */
package com.raltevan.xiboplayer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout

/** Intro fullscreen al arrancar: logo animado y una línea que se dibuja; al terminar se quita sola. */
class SplashView(context: Context, private val onDone: () -> Unit) : FrameLayout(context) {
    init {
        setBackgroundColor(Color.BLACK)
        // Taking clicks keeps touches from reaching the views beneath while the intro plays.
        isClickable = true          // atrapa eventos durante la intro
        val col = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        val dm = resources.displayMetrics
        val widthTarget = (dm.widthPixels * 0.5f).toInt()
        // LogoView gets the smaller of two sizes; on a 1920×1080 screen, 960/1.94 gives 494 and
        // 1080×0.4 gives 432, so it gets 432.
        val logo = LogoView(context, minOf((widthTarget / 1.94f).toInt(), (dm.heightPixels * 0.4f).toInt())).apply {
            alpha = 0f; scaleX = 0.4f; scaleY = 0.4f
        }
        col.addView(logo, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val path = View(context).apply {
            background = Brand.rounded(Brand.ORANGE, Brand.dp(context, 3f))
            // With pivotX at 0, growing scaleX draws the bar from its left edge.
            scaleX = 0f; pivotX = 0f
        }
        col.addView(path, LinearLayout.LayoutParams(widthTarget, Brand.dp(context, 6f).toInt()).apply {
            topMargin = Brand.dp(context, 24f).toInt()
        })
        addView(col, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val intro = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(logo, ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(logo, SCALE_X, 0.4f, 1f),
                ObjectAnimator.ofFloat(logo, SCALE_Y, 0.4f, 1f),
                ObjectAnimator.ofFloat(logo, ROTATION_Y, -35f, 0f)
            )
            duration = 900; interpolator = OvershootInterpolator(1.3f)
        }
        val line = ObjectAnimator.ofFloat(path, SCALE_X, 0f, 1f).apply {
            duration = 700; interpolator = LinearInterpolator()
        }
        val bounce = ObjectAnimator.ofFloat(logo, TRANSLATION_Y, 0f, -Brand.dp(context, 8f), 0f).apply { duration = 500 }
        val fadeOut = ObjectAnimator.ofFloat(this, ALPHA, 1f, 0f).apply { duration = 450; startDelay = 500 }

        // Total time is about 3.2 s: a 150 ms delay, 900 ms intro, 700 ms line, 500 ms bounce,
        // then 500 ms delay and 450 ms fade.
        AnimatorSet().apply {
            playSequentially(intro, line, bounce, fadeOut)
            startDelay = 150
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    (parent as? ViewGroup)?.removeView(this@SplashView)
                    onDone()
                }
            })
            start()
        }
    }
}
