/*
 * Unit checks of the parsing and mapping rules under the player's jobs, run with Robolectric only
 * for the Android classes they touch. Each case feeds literal input to one parser or mapper and
 * checks the exact output. The parsers and mappers covered are Schedule.parse, Layout.parse,
 * Widget.kind, RequiredFile, PlayerLog and SetupActivity.cleanCmsUrl.
 */
package com.raltevan.xiboplayer

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: schedule, layout parsing, widget kinds, file names, log and CMS address. */
@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {

    @Test fun scheduleKeepsHalfOpenWindowsAndTopPriorityTies() {
        val utc = TimeZone.getTimeZone("UTC")
        val s = Schedule.parse("""<schedule><default file="9"/>
            <layout file="1" fromdt="2026-01-01 10:00:00" todt="2026-01-01 11:00:00" priority="1"/>
            <layout file="2" fromdt="2026-01-01 10:00:00" todt="2026-01-01 12:00:00" priority="1"/>
            <layout file="1" priority="1"/>
            <layout file="3" priority="0"/>
            <overlays><layout file="4" priority="5"/></overlays></schedule>""", utc)
        val ten = 1767261600000L // 2026-01-01 10:00:00 UTC
        assertEquals("9", s.default)
        // At ten both dated windows are open and the undated file 1 ties them at priority 1, while
        // file 3 at priority 0 and overlay 4 are left out. File 1 appears only once, so repeats
        // are dropped and the order of first appearance is kept.
        assertEquals(listOf("1", "2"), s.current(ten))
        assertEquals(listOf("1"), s.current(ten - 1)) // before the window: only the undated entries
        assertEquals(listOf("2", "1"), s.current(ten + 3_600_000)) // 11:00 is outside the first window
        assertEquals(Schedule.EMPTY, Schedule.parse("", utc))
    }

    @Test fun layoutParseSortsByZIndexReadsOptionsAndLoopAndSkipsRaw() {
        val l = Layout.parse("7", """<layout width="1280" height="720" bgcolor="#112233" background="bg.png">
            <region id="a" zindex="2" left="10" top="20" width="100" height="50">
              <media id="m1" type="image" duration="7.5"><options><uri>a.png</uri>
                <raw><uri>ignored</uri></raw></options></media>
              <options><loop>1</loop></options></region>
            <region id="b" zindex="1"><media id="m2" type="video" useDuration="0"/></region></layout>""")
        // Regions come out by ascending zindex, b at 1 before a at 2, whatever their order in the
        // file.
        assertEquals(listOf("b", "a"), l.regions.map { it.id })
        assertEquals(1280f, l.width); assertEquals("#112233", l.bgColor); assertEquals("bg.png", l.background)
        val a = l.regions[1]
        assertTrue(a.loop)
        assertEquals(listOf(10f, 20f, 100f, 50f), listOf(a.left, a.top, a.width, a.height))
        // The duration of 7.5 becomes 7, useDuration defaults to true, and the uri inside raw is
        // not read into the options.
        assertEquals(Widget("m1", "image", "", 7, true, mapOf("uri" to "a.png")), a.widgets.single())
        val b = l.regions[0]
        assertEquals(false, b.loop)
        // Region b has no size of its own, so it takes the layout's 1280 by 720; with no duration
        // it gets 10, and useDuration=0 gives false.
        assertEquals(listOf(1280f, 720f, 10, false), listOf(b.width, b.height, b.widgets[0].duration, b.widgets[0].useDuration))
    }

    @Test fun widgetKindFollowsItsOrder() {
        fun kind(type: String, render: String = "", opts: Map<String, String> = emptyMap()) =
            Widget("1", type, render, 10, true, opts).kind()
        assertEquals(Kind.IMAGE, kind("image"))
        // render html wins over the type, as with video below; webpage depends on modeId; an
        // unlisted type like clock still renders as HTML, while audio is skipped.
        assertEquals(Kind.HTML, kind("image", "html"))
        assertEquals(Kind.VIDEO, kind("localvideo"))
        assertEquals(Kind.HTML, kind("video", "html"))
        assertEquals(Kind.WEB_URL, kind("webpage", opts = mapOf("modeId" to "1")))
        assertEquals(Kind.HTML, kind("webpage", opts = mapOf("modeId" to "2")))
        assertEquals(Kind.SKIP, kind("audio"))
        assertEquals(Kind.HTML, kind("clock"))
    }

    @Test fun requiredFileSaveAs() {
        assertEquals("x.jpg", RequiredFile(mapOf("type" to "media", "id" to "5", "saveAs" to "x.jpg")).saveAs)
        // Without saveAs, a layout is named by its id plus .xlf and a media file by its bare id.
        assertEquals("5.xlf", RequiredFile(mapOf("type" to "layout", "id" to "5")).saveAs)
        assertEquals("5", RequiredFile(mapOf("type" to "media", "id" to "5")).saveAs)
    }

    @Test fun logDrainEscapesAndKeepsTheNewest200() {
        // PlayerLog is shared state, so it is drained first to drop entries left by other tests.
        PlayerLog.drainXml()
        repeat(250) { PlayerLog.info("m", "n$it") }
        PlayerLog.error("a<b", "x & \"y\" 'z' >")
        val xml = PlayerLog.drainXml()!!
        assertEquals(200, Regex("<log ").findAll(xml).count())
        // 251 entries went in; keeping the newest 200 drops n0 to n50, so n51 is the oldest one
        // left.
        assertTrue(xml.contains("<message>n51</message>") && !xml.contains("<message>n50</message>"))
        assertTrue(xml.contains("<method>a&lt;b</method><message>x &amp; &quot;y&quot; &apos;z&apos; &gt;</message>"))
        assertTrue(xml.contains("category=\"error\""))
        // A drain with nothing queued gives null rather than an empty document.
        assertNull(PlayerLog.drainXml())
    }

    @Test fun cleanCmsUrlKeepsTheRoot() {
        assertEquals("https://cms.example.com", SetupActivity.cleanCmsUrl(" https://cms.example.com/dashboard/ "))
        // Everything from /index.php on is cut, query and fragment included, while the /web prefix
        // before it stays; even an upper-case trailing LOGIN path is dropped.
        assertEquals("http://h/web", SetupActivity.cleanCmsUrl("http://h/web/index.php/display/view?x=1#top"))
        assertEquals("http://h", SetupActivity.cleanCmsUrl("http://h/LOGIN"))
    }
}
