package com.raltevan.xiboplayer

import android.content.Context
import android.os.Build
import android.util.Base64
import java.security.SecureRandom
import java.util.TimeZone

/**
 * Ajustes del player en las preferencias "xibo". Cada lectura y cada escritura van a las
 * preferencias, así todas las instancias y todos los hilos ven el mismo estado.
 */
class Config(context: Context) {
    private val prefs = context.getSharedPreferences("xibo", Context.MODE_PRIVATE)

    var cmsUrl: String
        get() = prefs.getString("cmsUrl", "").orEmpty()
        set(v) = prefs.edit().putString("cmsUrl", v).apply()

    var serverKey: String
        get() = prefs.getString("serverKey", "").orEmpty()
        set(v) = prefs.edit().putString("serverKey", v).apply()

    val isConfigured: Boolean get() = cmsUrl.isNotEmpty() && serverKey.isNotEmpty()

    /** Made once, 32 hex characters; the screen ID is its first 8 in upper case. */
    val hardwareKey: String
        get() = kept("hardwareKey") { random(16).joinToString("") { "%02x".format(it) } }

    val displayName: String get() = Build.MODEL

    /** "" until picked, then "web" or "local". */
    var mode: String
        get() = prefs.getString("mode", "").orEmpty()
        set(v) = prefs.edit().putString("mode", v).apply()

    var cmsTimeZone: TimeZone
        get() = TimeZone.getTimeZone(prefs.getString("cmsTimeZone", null) ?: TimeZone.getDefault().id)
        set(v) = prefs.edit().putString("cmsTimeZone", v.id).apply()

    /** Seconds between collection cycles. */
    var collectInterval: Int
        get() = prefs.getInt("collectInterval", 300)
        set(v) = prefs.edit().putInt("collectInterval", v).apply()

    var screenShotSize: Int
        get() = prefs.getInt("screenShotSize", 640)
        set(v) = prefs.edit().putInt("screenShotSize", v).apply()

    /** The `?k=` of the upload page link; made once. */
    val uploadToken: String
        get() = kept("uploadToken") {
            Base64.encodeToString(random(12), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }

    var localImageSeconds: Int
        get() = prefs.getInt("localImageSeconds", 10)
        set(v) = prefs.edit().putInt("localImageSeconds", v).apply()

    var localShowQr: Boolean
        get() = prefs.getBoolean("localShowQr", true)
        set(v) = prefs.edit().putBoolean("localShowQr", v).apply()

    private fun kept(key: String, make: () -> String): String = synchronized(Config::class.java) {
        prefs.getString(key, null) ?: make().also { prefs.edit().putString(key, it).apply() }
    }

    private fun random(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }
}
