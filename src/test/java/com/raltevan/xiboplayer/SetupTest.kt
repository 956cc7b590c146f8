/*
 * Runs PlayerActivity and SetupActivity under Robolectric for first start, pairing by code and the
 * kiosk reopen. The main looper is advanced by hand. splash moves its clock five seconds so the
 * splash delay passes. waitFor spins the looper while the app's own threads talk to
 * CodeServiceStub. The codelink.base system property points SetupActivity's pairing at that stub.
 * Each test reads the activity it should lead to from Robolectric's record of started activities.
 */
package com.raltevan.xiboplayer

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import com.raltevan.xiboplayer.stubs.CodeServiceStub
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings

/** First start, pairing by code, and the kiosk. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cfg = Config(app)

    private fun splash() = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5))

    @Test fun firstStartAsksOnceThenOpensActivation() {
        val first = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        splash()
        // With no askedOverlay stored, the first start shows the reopen question; answering no
        // still leads on to activation, since this fresh Config holds no CMS.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Reopen automatically", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(SetupActivity::class.java.name, shadowOf(first.get()).nextStartedActivity.component!!.className)
        first.pause().stop().destroy()

        val again = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        splash()
        // The same dialog object is still the latest, so no new one was built: the answer is
        // remembered across activity instances.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === dialog) // not asked again
        assertEquals(SetupActivity::class.java.name, shadowOf(again.get()).nextStartedActivity.component!!.className)
        again.pause().stop().destroy()
    }

    @Test fun pairingByCodeStoresTheCmsAndRestartsThePlayer() {
        val codes = CodeServiceStub()
        try {
            System.setProperty("codelink.base", codes.base)
            val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
            val button = setup.window.decorView.all<Button>().single()
            button.performClick()
            var code = ""
            // A pairing code is any six upper-case letters or digits; the matching TextView's text
            // is captured into code.
            waitFor { setup.window.decorView.all<TextView>().any { t -> t.text.matches(Regex("[A-Z0-9]{6}")).also { if (it) code = t.text.toString() } } }
            setup.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            assertFalse(setup.isFinishing) // BACK does not leave the activation screen

            codes.activated[code] = "https://cms.example.com/dashboard/" to "key1"
            // Once the stub reports the code as activated, SetupActivity picks it up by itself,
            // hence the longer wait; the stored address comes out cleaned, without /dashboard/.
            waitFor(30) { setup.isFinishing }
            assertEquals("https://cms.example.com", cfg.cmsUrl)
            assertEquals("key1", cfg.serverKey)
            val next = shadowOf(setup).nextStartedActivity
            assertEquals(PlayerActivity::class.java.name, next.component!!.className)
            assertTrue(next.getBooleanExtra(PlayerActivity.EXTRA_RESTART, false))

            System.setProperty("codelink.base", "http://127.0.0.1:1")
            val down = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
            val retry = down.window.decorView.all<Button>().single()
            retry.performClick()
            // With the code service on a closed port the request fails, and the same button
            // becomes a retry.
            waitFor { retry.text == "TRY AGAIN" }
        } finally { codes.stop(); System.clearProperty("codelink.base") }
    }

    @Test fun kioskReopensThePlayerUntilTheTechnicianExit() {
        // The reopen path is tested with overlay drawing allowed.
        ShadowSettings.setCanDrawOverlays(true)
        val player = launchPlayer("http://127.0.0.1:1", "web")
        player.pause()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Three seconds after a pause, the app context restarts PlayerActivity in a new task.
        val reopen = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, reopen.component!!.className)
        assertTrue(reopen.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        player.resume()
        val a = player.get()
        // Five BACK presses count as the technician exit: the activity finishes, and later pauses
        // no longer bring it back.
        repeat(5) { a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) }
        assertTrue(a.isFinishing)
        player.pause()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(null, shadowOf(app).nextStartedActivity) // stays closed
        player.stop().destroy()
    }
}
