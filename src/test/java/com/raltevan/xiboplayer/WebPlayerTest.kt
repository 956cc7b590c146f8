/*
 * Runs PlayerActivity in web mode against CmsStub instances, from the status screens through
 * downloading and playing layouts to reporting back. Each stub and player is recorded so that stop
 * tears them all down. A stub authorises the display only once the display's hardware key is in
 * its ready set. Checks read both the player's views and what the stub received: inventory,
 * statuses, logs and the screenshot.
 */
package com.raltevan.xiboplayer

import android.os.Looper.getMainLooper
import android.webkit.WebView
import android.widget.ImageView
import com.raltevan.xiboplayer.stubs.CmsStub
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Web mode through PlayerActivity, its Collector and the CMS stand-in. */
@RunWith(RobolectricTestRunner::class)
class WebPlayerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val cfg = Config(RuntimeEnvironment.getApplication())
    private val stubs = ArrayList<CmsStub>()
    private val players = ArrayList<ActivityController<PlayerActivity>>()

    /**
     * ready=false leaves the display unauthorised; schedule replaces the default two-layout
     * schedule, and setup adjusts the stub before the player starts.
     */
    private fun cms(webOnly: Boolean = false, ready: Boolean = true, schedule: String? = null, setup: CmsStub.() -> Unit = {}) =
        CmsStub(if (schedule == null) twoLayouts(tmp.newFolder()) else twoLayouts(tmp.newFolder(), schedule), "key", webOnly)
            .apply { if (ready) this.ready += cfg.hardwareKey; setup() }.also { stubs += it }

    private fun play(url: String) = launchPlayer(url, "web").also { players += it }.get()

    @After fun stop() {
        players.forEach { it.pause().stop().destroy() }
        stubs.forEach { it.stop() }
    }

    @Test fun statusScreensAndWebAddressCorrection() {
        val waiting = play(cms(ready = false).base)
        val status = waiting.window.decorView.all<BrandScreen>().single()
        waitFor { status.title.text == "SERVICE NOT ACTIVE" }
        // The screen ID shown is the first eight characters of the hardware key in upper case.
        assertTrue(status.detail.text.contains("Screen ID: " + cfg.hardwareKey.take(8).uppercase()))
        // Each player is torn down before the next starts, so only one runs at a time.
        players.removeAt(0).pause().stop().destroy()

        val offline = play("http://127.0.0.1:1").window.decorView.all<BrandScreen>().single()
        waitFor { offline.title.text == "OFFLINE" }
        players.removeAt(0).pause().stop().destroy()

        val web = cms(webOnly = true)
        play(web.base)
        // With XMDS only under /web, the player moves cmsUrl to the /web address and goes on to
        // report its inventory.
        waitFor { cfg.cmsUrl == web.base + "/web" && web.inventory != null }
    }

    @Test fun downloadsThenPlaysTheScheduledLayoutsInTurn() {
        val cms = cms()
        val a = play(cms.base)
        waitFor { cms.inventory != null }
        // Three complete entries and none incomplete for the two-layout folder.
        assertEquals(3, Regex("complete=\"1\"").findAll(cms.inventory!!).count())
        assertFalse(cms.inventory!!.contains("complete=\"0\""))

        waitFor { a.layoutView()?.layout?.id == "1" }
        assertNotNull(a.layoutView()!!.all<ImageView>().single().drawable)
        // Advancing the clock 1.1 s runs past layout 1's one-second image, so layout 2 is showing.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals("2", a.layoutView()!!.layout.id)
        val url = shadowOf(a.layoutView()!!.all<WebView>().single()).lastLoadedUrl
        assertEquals("http://127.0.0.1:${LocalServer.PORT}/2-r-m2.html", url)
        assertEquals(200 to "<html><body>hello</body></html>", http(url))
    }

    @Test fun reportsStatusLogAndScreenshot() {
        // Layout 9 is not in the library, so nothing scheduled is ready and the default, 2, plays.
        val cms = cms(schedule = "<schedule><default file=\"2\"/><layout file=\"9\" priority=\"1\"/></schedule>") {
            // A one-second collect interval makes the player report often enough to fit in the
            // 40-second wait.
            collectInterval = 1; screenShotRequested = true
        }
        val a = play(cms.base)
        waitFor(40) {
            cms.screenshot != null && cms.logs.any { it.contains("Mostrando layout 2") } &&
                cms.statuses.any { JSONObject(it).getInt("currentLayoutId") == 2 }
        }
        assertEquals("2", a.layoutView()!!.layout.id)
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), cms.screenshot!!.take(2)) // a JPEG
    }
}
