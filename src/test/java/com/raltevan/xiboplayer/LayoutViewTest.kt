/*
 * Robolectric tests that build a LayoutView from XLF text through Layout.parse, start it, and move
 * the paused main looper's clock forward with idleFor to check when regions advance and when
 * onFinished fires. calls counts onFinished across every layout played in one test.
 */
package com.raltevan.xiboplayer

import android.os.Looper.getMainLooper
import android.view.View
import android.view.View.MeasureSpec
import android.webkit.WebView
import android.widget.ImageView
import android.widget.VideoView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The layout player's rules: placement, when a layout is finished, looping, video and release. */
@RunWith(RobolectricTestRunner::class)
class LayoutViewTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each image widget in these layouts points at a.png, written here, so its ImageView has a
     * drawable.
     */
    private val dir = File(app.filesDir, "lib").apply { mkdirs(); File(this, "a.png").writeBytes(png()) }
    private var calls = 0

    private fun play(id: String, xml: String) = LayoutView(app, Layout.parse(id, xml), dir) { calls++ }.apply { start() }
    private fun idle(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun placesRegionsAndFinishesOnceWhenTheSlowestRegionEnds() {
        val lv = play("12", """<layout width="1920" height="1080">
            <region id="r1" left="960" width="960" height="540" zindex="1">
              <media id="m1" type="image" duration="2"><options><uri>a.png</uri></options></media></region>
            <region id="r2" top="540" width="960" height="540">
              <media id="m2" type="image" duration="1"><options><uri>a.png</uri></options></media>
              <media id="m3" type="text" render="html" duration="1"/></region></layout>""")
        // The scale is the smaller of 960/1920 and 1080/1080, so 0.5.
        lv.measure(MeasureSpec.makeMeasureSpec(960, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY))
        lv.layout(0, 0, 960, 1080) // scale 0.5, the 960x540 area centred at top 270
        // r1's box has left 960 × 0.5 = 480, which picks out r1's image from r2's.
        val img = lv.all<ImageView>().first { it.drawable != null && (it.parent as View).left == 480 }
        val box = img.parent as View
        // r1's top is 0 inside an area placed at 270, and 960x540 scaled by 0.5 gives 480x270.
        assertEquals(listOf(480, 270, 480, 270), listOf(box.left, (box.parent as View).top + box.top, img.width, img.height))

        // After 1 s, r2 moves from m2 to m3, an HTML text widget loaded from LocalServer under the
        // name layout-region-media.html.
        idle(1000)
        val web = lv.all<WebView>().single()
        assertEquals("http://127.0.0.1:${LocalServer.PORT}/12-r2-m3.html", shadowOf(web).lastLoadedUrl)
        // Both regions end at 2000 ms: r1 after its single 2 s image, r2 after 1 s plus 1 s.
        idle(999); assertEquals(0, calls)
        idle(1); assertEquals(1, calls)
        // r2 starts over because it has two widgets; the finished flag blocks a second call.
        idle(10_000); assertEquals(1, calls) // r2 loops on, the layout finished once
    }

    @Test fun videoRunsToItsEndAndARegionWithNothingToPlayEndsAfter10s() {
        val lv = play("7", """<layout width="100" height="100"><region id="r">
            <media id="v" type="video" useDuration="0"><options><uri>v.mp4</uri></options></media>
            <media id="w" type="webpage" duration="3"><options><modeId>1</modeId><uri>http%3A%2F%2F127.0.0.1%2Fx</uri></options></media>
            </region></layout>""")
        val video = lv.all<VideoView>().single()
        // With useDuration 0 no timer is posted, so the video holds the region until it completes.
        idle(60_000); assertEquals(0, calls)
        shadowOf(video).onCompletionListener.onCompletion(null)
        // The test expects the webpage widget's URL-encoded uri to load decoded.
        assertEquals("http://127.0.0.1/x", shadowOf(lv.all<WebView>().single()).lastLoadedUrl)
        // The webpage's 3 s end the region, and since it has two widgets it shows the video again.
        idle(3000); assertEquals(1, calls)
        assertEquals(1, lv.all<VideoView>().size) // two widgets: back to the first

        val silent = """<layout><region id="r"><media id="a" type="audio"/></region></layout>"""
        play("8", silent)
        // calls is already 1 from the first layout; the audio-only region ends after the 10 s
        // default.
        idle(9999); assertEquals(1, calls)
        idle(1); assertEquals(2, calls)
        // Released before its 10 s timer fires, so the timer is removed and never ends the layout.
        play("9", silent).release()
        idle(20_000); assertEquals(2, calls) // nothing calls back after release
    }
}
