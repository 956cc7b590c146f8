package com.raltevan.xiboplayer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Shadows.shadowOf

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
