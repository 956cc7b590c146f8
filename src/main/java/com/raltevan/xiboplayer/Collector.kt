/*
 * Runs the player's periodic collection cycle against the CMS through Xmds on one scheduled worker
 * thread. Each cycle registers the display and applies its timezone and settings, then, unless the
 * listener skips content, saves and syncs the schedule and required files, and finally sends
 * status, logs and an optional screenshot. A cycle's boolean result chooses the delay before the
 * next one. All Listener callbacks and Config writes happen on that worker thread.
 */
package com.raltevan.xiboplayer

import java.io.StringReader
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Ciclo de recolección contra el CMS:
 * registro → parámetros (TZ/intervalo/screenshot) → schedule → required files →
 * media inventory → notify status → envío de logs → screenshot si se pide.
 */
class Collector(
    private val cfg: Config,
    private val xmds: Xmds,
    private val library: Library,
    private val ui: Listener,
) {
    interface Listener {
        fun onStatus(state: Status?, detail: String = "")
        fun onAuthorized() {}
        fun onScheduleChanged(schedule: Schedule)
        fun onFilesChanged()
        fun currentLayoutId(): String?
        fun skipContent(): Boolean = false
        /** Entrega la captura JPEG mediante done; null si no hay imagen. */
        fun takeScreenshot(maxWidth: Int, done: (ByteArray?) -> Unit)
    }

    /**
     * Having a single thread means cycles never overlap, and a runNow cycle queues behind any
     * cycle already running.
     */
    private val exec = Executors.newSingleThreadScheduledExecutor()
    private var task: ScheduledFuture<*>? = null
    /** A log batch that SubmitLog refused; it is sent again before newer entries are drained. */
    private var unsentLog: String? = null

    /**
     * Wall-clock millis of the last cycle that reached the end; 0 until then. It is volatile
     * because other threads read it.
     */
    @Volatile var lastSuccess = 0L
        private set

    fun start() = reschedule(0)

    /**
     * Runs one extra cycle without touching the timer chain that start set up.
     */
    fun runNow() { exec.execute { cycle() } }

    fun stop() { task?.cancel(false); exec.shutdownNow() }

    /**
     * Each scheduled run computes its own next delay and schedules the following run, forming a
     * self-renewing chain. For example, a success with collectInterval 300 waits 300 s, while a
     * failure waits 60 s.
     */
    private fun reschedule(delaySec: Long) {
        task?.cancel(false)
        task = exec.schedule({
            // Catching Throwable keeps the chain alive even when a cycle throws unexpectedly.
            val next = try { if (cycle()) cfg.collectInterval.toLong() else 60L } catch (_: Throwable) { 60L }
            if (!exec.isShutdown) reschedule(next)
        }, delaySec, TimeUnit.SECONDS)
    }

    /** true = contacto OK con el CMS. */
    private fun cycle(): Boolean {
        val info = try {
            parseDisplay(xmds.registerDisplay())
        } catch (e: Exception) {
            PlayerLog.error("RegisterDisplay", e.message ?: "error")
            // OFFLINE is shown only when the library has nothing loaded; otherwise the status is
            // passed as null, with the error text as detail.
            ui.onStatus(if (!library.loadedAny()) Status.OFFLINE else null, e.message ?: "")
            return false
        }

        // An empty timezone attribute is ignored, so the previous cmsTimeZone stays in place.
        info.attrs["timezone"]?.takeIf { it.isNotEmpty() }?.let {
            cfg.cmsTimeZone = TimeZone.getTimeZone(it)
        }
        info.settings["collectInterval"]?.toIntOrNull()?.let { cfg.collectInterval = it }
        info.settings["screenShotSize"]?.toIntOrNull()?.let { cfg.screenShotSize = it }

        val code = info.attrs["code"]
        // A missing code attribute also counts as not authorized.
        if (code != "READY") {
            // Sin autorizar: se muestra el ID de pantalla y el nombre, sin contenido.
            val id = cfg.hardwareKey.take(8).uppercase()
            ui.onStatus(Status.NOT_ACTIVE,
                tr("ID de pantalla", "Screen ID") + ": $id · ${cfg.displayName}")
            return false
        }
        ui.onStatus(null)
        ui.onAuthorized()

        if (!ui.skipContent()) {
            try {
                val scheduleXml = xmds.schedule()
                library.saveText(SCHEDULE_FILE, scheduleXml)
                ui.onScheduleChanged(Schedule.parse(scheduleXml, cfg.cmsTimeZone))
            } catch (e: Exception) { PlayerLog.error("Schedule", e.message ?: "error") }

            // If RequiredFiles fails, this stays empty and the inventory report is skipped.
            var required = ""
            try {
                required = xmds.requiredFiles()
                library.saveText(REQUIRED_FILE, required)
                // Listeners are notified once more after sync returns, so they also hear about the
                // final state.
                library.sync(required) { ui.onFilesChanged() }
                ui.onFilesChanged()
            } catch (e: Exception) { PlayerLog.error("RequiredFiles", e.message ?: "error") }

            if (required.isNotEmpty()) {
                try { xmds.mediaInventory(library.inventoryXml(required)) }
                catch (e: Exception) { PlayerLog.error("MediaInventory", e.message ?: "error") }
            }
        }

        try { xmds.notifyStatus(statusJson()) }
        catch (e: Exception) { PlayerLog.error("NotifyStatus", e.message ?: "error") }

        // Submit errors are not logged; the batch is kept and sent again in the next cycle.
        (unsentLog ?: PlayerLog.drainXml())?.let {
            unsentLog = it
            try { xmds.submitLog(it); unsentLog = null } catch (_: Exception) {}
        }

        // The screenshot is sent only when the setting is exactly "1".
        if (info.settings["screenShotRequested"] == "1") sendScreenshot()

        lastSuccess = System.currentTimeMillis()
        return true
    }

    /**
     * Blocks the worker for up to 10 s waiting for the listener's callback. The done flag covers a
     * callback that fires before the wait begins. If the wait times out, jpeg is still null and
     * nothing is sent.
     */
    private fun sendScreenshot() {
        val lock = Object()
        var jpeg: ByteArray? = null
        var done = false
        ui.takeScreenshot(cfg.screenShotSize) { data ->
            synchronized(lock) { jpeg = data; done = true; lock.notifyAll() }
        }
        synchronized(lock) { if (!done) lock.wait(10_000) }
        jpeg?.let {
            try { xmds.submitScreenShot(it) }
            catch (e: Exception) { PlayerLog.error("SubmitScreenShot", e.message ?: "error") }
        }
    }

    /**
     * A null or non-numeric layout id is reported as 0. Disk figures come from the library
     * directory's file system.
     */
    private fun statusJson(): String {
        val stat = android.os.StatFs(library.dir.path)
        return JSONObject()
            .put("currentLayoutId", ui.currentLayoutId()?.toIntOrNull() ?: 0)
            .put("availableSpace", stat.availableBytes)
            .put("totalSpace", stat.totalBytes)
            .put("lastCommandSuccess", true)
            .put("deviceName", android.os.Build.MODEL)
            .put("timeZone", TimeZone.getDefault().id)
            .toString()
    }

    private class DisplayInfo(val attrs: Map<String, String>, val settings: Map<String, String>)

    /**
     * Attributes of any display element go into attrs. The name and text of every other element at
     * depth 2 go into settings, with later duplicates overwriting earlier ones. For example,
     * <display code="READY"><collectInterval>900</collectInterval></display> gives attrs
     * code=READY and settings collectInterval=900. Unreadable element text becomes an empty
     * string.
     */
    private fun parseDisplay(xml: String): DisplayInfo {
        val p = android.util.Xml.newPullParser()
        p.setInput(StringReader(xml))
        val attrs = HashMap<String, String>()
        val settings = HashMap<String, String>()
        var ev = p.eventType
        while (ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG) {
                if (p.name == "display") {
                    for (i in 0 until p.attributeCount) attrs[p.getAttributeName(i)] = p.getAttributeValue(i)
                } else if (p.depth == 2) {
                    val name = p.name
                    val text = try { p.nextText() } catch (_: Exception) { "" }
                    settings[name] = text
                }
            }
            ev = p.next()
        }
        return DisplayInfo(attrs, settings)
    }

    companion object {
        /**
         * These are the file names under which the raw CMS responses are stored through
         * library.saveText.
         */
        const val REQUIRED_FILE = ".required.xml"
        const val SCHEDULE_FILE = ".schedule.xml"
    }
}
