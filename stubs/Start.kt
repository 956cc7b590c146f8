/*
 * The start: the host's part only. Runs PlayerActivity under Robolectric as a launcher would, with
 * the pairing stand-in (CodeServiceStub, unpaid) on 127.0.0.1. Type key names on stdin
 * (up, down, left, right, enter, back, menu; quit ends); the screen is written to target/screen.png.
 */
package com.raltevan.xiboplayer.stubs

import android.app.Activity
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.test.platform.app.InstrumentationRegistry
import com.raltevan.xiboplayer.PlayerActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowResources
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

object Start {
    @JvmStatic fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val codes = CodeServiceStub()
        System.setProperty("codelink.base", codes.base)
        println("Pairing stand-in at ${codes.base}")
        val r = JUnitCore.runClasses(Host::class.java)
        r.failures.forEach { println(it.trace) }
        exitProcess(if (r.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @Config(qualifiers = "w960dp-h540dp-land", shadows = [TvResources::class]) // a TV-shaped screen
    class Host {
        private val keys = mapOf("up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "enter" to KeyEvent.KEYCODE_ENTER, "back" to KeyEvent.KEYCODE_BACK, "menu" to KeyEvent.KEYCODE_MENU)

        @Test fun run() {
            val app = RuntimeEnvironment.getApplication()
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false) // a TV: keys, no touch
            ShadowChoreographer.setPaused(true) // frames (animations) only as the clock moves
            val input = LinkedBlockingQueue<String>()
            Thread { System.`in`.bufferedReader().forEachLine { input.put(it.trim()) }; input.put("quit") }
                .apply { isDaemon = true }.start()
            val stack = mutableListOf<ActivityController<out Activity>>(Robolectric.buildActivity(PlayerActivity::class.java).setup())
            var last = System.currentTimeMillis(); var shot = 0L; var toasts = 0
            while (stack.isNotEmpty()) {
                Thread.sleep(50)
                val now = System.currentTimeMillis()
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(now - last)); last = now
                val top = stack.last()
                input.poll()?.let { k ->
                    if (k == "quit") return
                    val code = keys[k] ?: return@let println("keys: ${keys.keys.joinToString()}, quit")
                    // Through the window's root, as the system does, so arrows move the focus.
                    val root = (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: top.get().window).decorView
                    if (!root.hasWindowFocus()) Shadow.extract<ShadowViewRootImpl>(root.viewRootImpl).callWindowFocusChanged(true)
                    for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                        val t = SystemClock.uptimeMillis()
                        root.viewRootImpl.dispatchInputEvent(KeyEvent(t, t, action, code, 0))
                    }
                }
                shadowOf(app).nextStartedActivity?.let { i ->
                    val cls = i.component?.className
                    val running = stack.find { it.get().javaClass.name == cls }
                    when {
                        // An intent with no component is only printed, and the top activity is
                        // paused and resumed, whereas Android would resolve it to an activity that
                        // can handle it.
                        cls == null -> { println("Outside screen: $i"); top.pause(); top.resume() }
                        // An activity already on the stack always gets the intent through
                        // newIntent, whatever the intent's flags or the activity's launch mode,
                        // though Android bases that choice on them; otherwise a new instance is
                        // built on top.
                        running != null -> running.newIntent(i)
                        else -> {
                            top.pause()
                            @Suppress("UNCHECKED_CAST")
                            stack += Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, i).setup()
                        }
                    }
                }
                // Finished activities are closed; the one below comes back.
                stack.filter { it.get().isFinishing }.forEach { it.close(); stack -= it }
                if (top !in stack && stack.isNotEmpty()) stack.last().resume()
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount(); println("Toast: ${ShadowToast.getTextOfLatestToast()}")
                }
                if (now - shot >= 2000 && stack.isNotEmpty()) { shot = now; screen(stack.last().get()) }
            }
        }

        /** The activity's window, with a showing dialog drawn centred over it. */
        private fun screen(a: Activity) {
            val root = a.window.decorView
            if (root.width == 0) return
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            root.draw(c)
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
                c.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f); it.draw(c)
            }
            val tmp = File("target/screen.png.tmp").apply { parentFile.mkdirs() }
            tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            tmp.renameTo(File("target/screen.png")) // whole files only, for a viewer reading it
        }
    }

    /** A TV has no touch screen: views start out of touch mode, so requestFocus in onCreate works as on one. */
    @Implements(Resources::class)
    class TvResources : ShadowResources() {
        @RealObject lateinit var real: Resources
        /**
         * Answers false for config_defaultInTouchMode whatever value the resources hold, unlike
         * Android's Resources, which returns the configured value; every other id goes through
         * Direct to the real getBoolean, so the shadow does not call itself.
         */
        @Implementation fun getBoolean(id: Int) =
            id != com.android.internal.R.bool.config_defaultInTouchMode && reflector(Direct::class.java, real).getBoolean(id)
    }
    @ForType(Resources::class) interface Direct { @org.robolectric.util.reflector.Direct fun getBoolean(id: Int): Boolean }
}
