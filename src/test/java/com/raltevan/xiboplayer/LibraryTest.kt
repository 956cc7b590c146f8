/*
 * Drives one Library through three syncs against a CmsStub serving the twoLayouts folder plus a
 * large video, then reads the library back through LocalServer. The Config, the stub and the
 * server are built for each test instance and torn down in stop. The stub answers only for the
 * hardware key added to its ready set. The sync callback is counted to learn how many files each
 * pass fetched.
 */
package com.raltevan.xiboplayer

import com.raltevan.xiboplayer.stubs.CmsStub
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Library.sync and its inventory against the CMS stand-in, and LocalServer serving the result. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val cfg = Config(app)
    private val content = twoLayouts(tmp.apply { create() }.newFolder())
    private val cms = CmsStub(content, "key").apply { ready += cfg.hardwareKey }
    /**
     * LocalServer is rooted at filesDir/library, and the HTTP checks at the end pass only if that
     * is the folder lib.dir points to.
     */
    private val server = LocalServer(File(app.filesDir, "library"))

    @After fun stop() { cms.stop(); server.stop() }

    @Test fun syncFetchesInChunksRefetchesBadFilesAndGoesOnPastFailures() {
        cfg.cmsUrl = cms.base; cfg.serverKey = "key"
        val big = Random.nextBytes(2 * 1024 * 1024 + 1000) // more than one chunk
        File(content, "media/big.mp4").writeBytes(big)
        val xmds = Xmds(cfg)
        val lib = Library(app, cfg, xmds)
        // A file the CMS does not have fails; the rest still arrive.
        val required = xmds.requiredFiles().replace("<files>",
            "<files><file type=\"media\" id=\"gone.png\" size=\"5\" md5=\"00\" saveAs=\"gone.png\" download=\"xmds\"/>")
        var changes = 0
        lib.sync(required) { changes++ }
        // Five fetches: the two layouts, a.png, big.mp4 and the 2-r-m2.html resource; the gone.png
        // entry fails and adds none.
        assertEquals(5, changes)
        assertArrayEquals(big, File(lib.dir, "big.mp4").readBytes())
        assertEquals(File(content, "layouts/1.xlf").readText(), File(lib.dir, "1.xlf").readText())
        assertEquals("<html><body>hello</body></html>", File(lib.dir, "2-r-m2.html").readText())
        assertTrue(lib.inventoryXml(required).contains("id=\"gone.png\" complete=\"0\""))
        assertEquals(4, Regex("complete=\"1\"").findAll(lib.inventoryXml(required)).count())

        changes = 0
        lib.sync(required) { changes++ }
        assertEquals(0, changes) // nothing new to fetch

        File(lib.dir, "a.png").writeText("corrupted")
        // changes still holds 0 from the previous pass, so 1 means that only a.png, whose content
        // no longer matches its required md5, was fetched again.
        lib.sync(required) { changes++ }
        assertEquals(1, changes)
        assertArrayEquals(File(content, "media/a.png").readBytes(), File(lib.dir, "a.png").readBytes())

        server.start()
        for (name in listOf("1.xlf", "a.png", "2-r-m2.html"))
            assertEquals(File(lib.dir, name).readText(), http("http://127.0.0.1:${LocalServer.PORT}/$name").second)
        // The percent-encoded path climbs out of the library folder toward the app's preferences
        // file, and the server must answer it with 404.
        assertEquals(404, http("http://127.0.0.1:${LocalServer.PORT}/..%2Fshared_prefs%2Fxibo.xml").first)
    }
}
