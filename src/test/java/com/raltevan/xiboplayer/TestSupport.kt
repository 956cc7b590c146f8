package com.raltevan.xiboplayer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper, without moving its clock, until [cond] holds; the app's threads go on meanwhile. */
fun waitFor(seconds: Int = 20, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Every view of type [T] in the tree below this one, this one included. */
inline fun <reified T : View> View.all(): List<T> = tree(this).filterIsInstance<T>()

fun tree(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tree(g.getChildAt(it)) } } ?: emptyList())

/** One HTTP request: its status code and body text. */
fun http(url: String, method: String = "GET", body: ByteArray? = null): Pair<Int, String> {
    val c = URL(url).openConnection() as HttpURLConnection
    c.requestMethod = method
    if (body != null) { c.doOutput = true; c.setFixedLengthStreamingMode(body.size); c.outputStream.use { it.write(body) } }
    val code = c.responseCode
    val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
    c.disconnect()
    return code to text
}

/** A tiny red PNG, encoded for real. */
fun png(): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

/** A CMS content folder: layout 1 shows image a.png for 1 s, layout 2 an HTML widget for 1 s. */
fun twoLayouts(dir: File, schedule: String = "<schedule><layout file=\"1\"/><layout file=\"2\"/></schedule>"): File {
    listOf("layouts", "media", "resources").forEach { File(dir, it).mkdirs() }
    fun layout(media: String) = "<layout width=\"1920\" height=\"1080\"><region id=\"r\" width=\"960\" height=\"540\">$media</region></layout>"
    File(dir, "schedule.xml").writeText(schedule)
    File(dir, "layouts/1.xlf").writeText(layout("<media id=\"m1\" type=\"image\" duration=\"1\"><options><uri>a.png</uri></options></media>"))
    File(dir, "layouts/2.xlf").writeText(layout("<media id=\"m2\" type=\"text\" render=\"html\" duration=\"1\"/>"))
    File(dir, "media/a.png").writeBytes(png())
    File(dir, "resources/2-r-m2.html").writeText("<html><body>hello</body></html>")
    return dir
}

/** Pairs the player with [cmsUrl] in [mode] and starts it as a launcher would, the reopen question already asked. */
fun launchPlayer(cmsUrl: String, mode: String): ActivityController<PlayerActivity> {
    val app = RuntimeEnvironment.getApplication()
    app.getSharedPreferences("xibo", 0).edit().putBoolean("askedOverlay", true).apply()
    Config(app).apply { this.cmsUrl = cmsUrl; serverKey = "key"; this.mode = mode }
    return Robolectric.buildActivity(PlayerActivity::class.java).setup()
}

fun Activity.layoutView(): LayoutView? = window.decorView.all<LayoutView>().singleOrNull()
