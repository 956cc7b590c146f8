/*
 * Checks the mode chooser and local mode inside a live PlayerActivity: choosing LOCAL, reopening
 * the chooser with MENU, then the phone-facing UploadServer end to end. Uploads, settings, deletes
 * and the switch to web go over HTTP to UploadServer.PORT. Each of those calls is authorised by
 * the k query parameter holding cfg.uploadToken, and its effect is read back from Config,
 * LocalStore and the LocalShowView stage. Views are found by walking the window's view tree, and
 * waitFor lets the player's threads finish before each check.
 */
package com.raltevan.xiboplayer

import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.raltevan.xiboplayer.stubs.CmsStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The mode chooser and local mode: the phone's uploads through UploadServer, shown by LocalShowView. */
@RunWith(RobolectricTestRunner::class)
class LocalModeTest {
    @get:Rule val tmp = TemporaryFolder()
    private val cfg = Config(RuntimeEnvironment.getApplication())
    private var cms: CmsStub? = null
    private var player: ActivityController<PlayerActivity>? = null

    @After fun stop() { player?.pause()?.stop()?.destroy(); cms?.stop() }

    /**
     * singleOrNull gives null both when no such view exists and when there are several.
     */
    private fun PlayerActivity.chooser() = window.decorView.all<ModeChooserView>().singleOrNull()
    private fun PlayerActivity.show() = window.decorView.all<LocalShowView>().singleOrNull()

    @Test fun chooserOnFirstAuthorisationThenLocalMenuAndBack() {
        cms = CmsStub(twoLayouts(tmp.newFolder()), "key").apply { ready += cfg.hardwareKey }
        // An empty mode means none has been chosen yet, so the chooser comes up once the stub
        // authorises the display.
        val a = launchPlayer(cms!!.base, "").also { player = it }.get()
        waitFor { a.chooser() != null }
        // The LOCAL choice is the clickable LinearLayout holding a TextView that reads LOCAL;
        // clicking it stores the mode and swaps the chooser for LocalShowView.
        a.chooser()!!.all<LinearLayout>().first { c -> c.isClickable && c.all<TextView>().any { it.text == "LOCAL" } }.performClick()
        assertEquals("local", cfg.mode)
        assertNull(a.chooser())
        assertTrue(a.show() != null)

        a.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertTrue(a.chooser() != null)
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertNull(a.chooser())
    }

    @Test fun phoneUploadsListsDeletesSetsAndSwitchesToWeb() {
        // The CMS address is a closed local port, so local mode here runs without reaching any
        // CMS.
        val a = launchPlayer("http://127.0.0.1:1", "local").also { player = it }.get()
        val api = "http://127.0.0.1:${UploadServer.PORT}"
        val k = "k=${cfg.uploadToken}"
        assertTrue(http("$api/").second.contains("upload?name="))
        // The index page is served without a token, but the API refuses a request that lacks k.
        assertEquals(403, http("$api/api/list").first)

        val (code, list) = http("$api/api/upload?$k&name=Beach.png", "POST", png())
        assertEquals(200, code)
        val id = org.json.JSONObject(list).getJSONArray("items").getJSONObject(0).getString("id")
        assertTrue(list.contains("\"name\":\"Beach.png\""))
        val stage = a.show()!!.getChildAt(0) as ViewGroup
        waitFor { stage.all<ImageView>().any { it.drawable != null } }
        assertEquals(200, http("$api/media/$id?$k").first)

        assertEquals(200, http("$api/api/settings?$k&imageSeconds=3&showQr=0", "POST", ByteArray(0)).first)
        assertEquals(3, cfg.localImageSeconds)
        assertEquals(false, cfg.localShowQr)

        assertTrue(http("$api/api/delete?$k&id=$id", "POST", ByteArray(0)).second.contains("\"items\":[]"))
        assertTrue(LocalStore(a).list().isEmpty())
        waitFor { stage.childCount == 0 }

        http("$api/api/web?$k", "POST", ByteArray(0))
        waitFor { cfg.mode == "web" && a.show() == null }
    }
}
