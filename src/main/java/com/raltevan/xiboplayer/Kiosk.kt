package com.raltevan.xiboplayer

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings

/**
 * Modo quiosco: mientras está activo, si la app deja la pantalla (la cierran o pulsan Inicio),
 * vuelve a abrir PlayerActivity sola, salvo que una de sus pantallas vuelva antes.
 * Necesita "mostrar sobre otras aplicaciones"; sin ese permiso no se intenta.
 */
object Kiosk {
    private const val KEY = "kiosk"
    private const val REOPEN_DELAY_MS = 2000L

    private val main = Handler(Looper.getMainLooper())
    private var app: Context? = null
    private var onScreen = false

    private val reopen = Runnable {
        val c = app ?: return@Runnable
        if (!onScreen && enabled(c) && canReopen(c)) {
            c.startActivity(Intent(c, PlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    fun setEnabled(context: Context, on: Boolean) {
        app = context.applicationContext
        prefs(context).edit().putBoolean(KEY, on).apply()
        if (!on) main.removeCallbacks(reopen)
    }

    /** Las pantallas de la app avisan al mostrarse (onResume) y al dejar de verse (onPause). */
    fun setOnScreen(on: Boolean) {
        onScreen = on
        main.removeCallbacks(reopen)
        if (!on) main.postDelayed(reopen, REOPEN_DELAY_MS)
    }

    fun canReopen(context: Context): Boolean = Settings.canDrawOverlays(context)

    private fun enabled(c: Context) = prefs(c).getBoolean(KEY, false)

    private fun prefs(c: Context) = c.getSharedPreferences("xibo", Context.MODE_PRIVATE)
}
