/*
 * Runs a kiosk signage player screen. It stacks four full-screen layers: a content host, an
 * overlay for the mode chooser, a status screen and a splash. Once configured, it starts a local
 * file server, a Collector, and either web playback of scheduled layouts or a local slideshow.
 * Each Collector.Listener callback posts its work to the main Handler, so schedule, view and
 * status state change on the main looper. Web mode re-checks the playlist every 30 seconds and on
 * schedule or file changes, and moves to the next layout when each one finishes; mode switches,
 * restart and destroy stop the previous mode first.
 */
package com.raltevan.xiboplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import java.io.ByteArrayOutputStream

/**
 * As the Collector's listener it also answers whether to skip content, which layout is showing,
 * and screenshot requests.
 */
class PlayerActivity : Activity(), Collector.Listener {

    companion object {
        /**
         * onNewIntent reads this boolean extra, and acts on it only once the player is running
         * (collector non-null).
         */
        const val EXTRA_RESTART = "restart"
    }

    private val main = Handler(Looper.getMainLooper())

    private lateinit var cfg: Config
    private lateinit var library: Library
    /**
     * A null collector means the player is not started; onResume, showChooser and onNewIntent all
     * check this.
     */
    private var collector: Collector? = null
    private var view: LayoutView? = null
    private var server: LocalServer? = null

    /**
     * Stays EMPTY until startWeb parses the cached schedule file or the collector delivers a new
     * one.
     */
    private var schedule: Schedule = Schedule.EMPTY
    /**
     * Reposts itself after each evaluate, giving a 30-second period; only removeCallbacks stops
     * the chain.
     */
    private val tick = object : Runnable {
        override fun run() {
            evaluate()
            main.postDelayed(this, 30_000)
        }
    }

    private lateinit var host: FrameLayout
    private lateinit var overlay: FrameLayout
    private lateinit var status: BrandScreen
    private var chooser: ModeChooserView? = null
    private var localView: LocalShowView? = null
    private var upload: UploadServer? = null

    @Volatile private var currentId: String? = null
    /**
     * Mirrors what the status layer shows; null means it is hidden. Several paths clear only
     * certain statuses, so OFFLINE or NOT_ACTIVE can outlive playback.
     */
    private var shown: Status? = null

    /**
     * Start of the current 3-second back-press window, paired with backPresses.
     */
    private var firstBack = 0L
    private var backPresses = 0

    /**
     * True from onCreate until the splash ends, so onResume does not open setup over the splash.
     */
    private var splashing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        cfg = Config(this)
        // Kiosk mode is enabled on every create; only the five-press technician exit turns it off.
        Kiosk.setEnabled(this, true)

        host = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        overlay = FrameLayout(this)
        status = BrandScreen(this).apply { visibility = View.GONE }

        // Later children draw on top: host at the bottom, then overlay, status, and the splash
        // topmost.
        val root = FrameLayout(this)
        root.addView(host, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        splashing = true
        // When the splash ends, the reopen-permission prompt runs first, and its continuation
        // opens setup on first launch.
        root.addView(SplashView(this) {
            splashing = false
            // После заставки спросить про самозапуск.
            askReopenPermission {
                // Первый запуск: открыть настройку.
                if (!cfg.isConfigured) startActivity(Intent(this, SetupActivity::class.java))
            }
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        Kiosk.setOnScreen(true)
        hideSystemBars()
        // Runs on every resume, so returning from setup or settings starts the player once config
        // exists; the collector check keeps it from starting twice.
        if (!cfg.isConfigured) {
            // Настройка откроется после splash, а не поверх него.
            if (!splashing) startActivity(Intent(this, SetupActivity::class.java))
        } else if (collector == null) {
            startPlayer()
        }
    }

    private fun startPlayer() {
        // The library and the collector share one Xmds instance.
        val xmds = Xmds(cfg)
        library = Library(this, cfg, xmds)

        // Локальный HTTP-сервер раздаёт файлы библиотеки.
        server = LocalServer(library.dir)
        // A failed server start is only logged; playback setup continues anyway.
        try { server!!.start() } catch (e: Exception) {
            PlayerLog.error("LocalServer", e.message ?: "error")
        }

        // An empty or unknown mode shows CONNECTING until onAuthorized offers the chooser.
        when (cfg.mode) {
            "web" -> startWeb()
            "local" -> startLocal()
            else -> showStatus(Status.CONNECTING)
        }

        // Collector работает в обоих режимах.
        collector = Collector(cfg, xmds, library, this).also { it.start() }

        PlayerLog.info("Player", "Inicio ${BuildConfig.VERSION_NAME}, modo ${cfg.mode.ifEmpty { "-" }}, CMS ${cfg.cmsUrl}")
    }

    // ---- веб-режим: расписание Xibo и сеть ----

    private fun startWeb() {
        // Parsing the cached schedule lets playback begin before the collector's first run;
        // CONNECTING shows only when the library has nothing loaded.
        schedule = Schedule.parse(library.readText(Collector.SCHEDULE_FILE), cfg.cmsTimeZone)
        showStatus(if (library.loadedAny()) null else Status.CONNECTING)
        evaluate()
        // Removing first ensures a repeated startWeb leaves only one tick chain.
        main.removeCallbacks(tick)
        main.postDelayed(tick, 30_000)
    }

    private fun stopWeb() {
        main.removeCallbacks(tick)
        // Clearing currentId makes currentLayoutId() report no layout once web playback stops.
        view?.release(); view = null; currentId = null
        host.removeAllViews()
    }

    // ---- локальный режим: свои данные и плейлист ----

    private fun startLocal() {
        val store = LocalStore(this)
        // First callback refreshes the slideshow after an upload. The second switches to web, but
        // only if the mode is still local when it runs.
        val up = UploadServer(this, store, cfg,
            { main.post { localView?.refresh() } },
            { main.post { if (cfg.mode == "local") pickMode("web") } })
        try { up.start() } catch (e: Exception) {
            PlayerLog.error("UploadServer", e.message ?: "error")
        }
        upload = up

        localView = LocalShowView(this, store, cfg,
            { up.url() },
            { showChooser() })
        host.removeAllViews()
        host.addView(localView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Clears network-related statuses but leaves NOT_ACTIVE on screen.
        if (shown == Status.WAITING || shown == Status.CONNECTING || shown == Status.OFFLINE) showStatus(null)
    }

    private fun stopLocal() {
        localView?.release(); localView = null
        upload?.stop(); upload = null
        host.removeAllViews()
    }

    // ---- выбор режима ----

    private fun showChooser() {
        // Открываем выбор, только когда плеер уже настроен и запущен.
        if (chooser != null || !cfg.isConfigured || collector == null) return
        // Picking a mode routes to pickMode, and the activation action opens setup.
        chooser = ModeChooserView(this, cfg.mode,
            onPick = { pickMode(it) },
            onActivation = { openSetup() })
        overlay.addView(chooser, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    private fun hideChooser() {
        chooser?.let { overlay.removeView(it) }
        chooser = null
    }

    private fun pickMode(mode: String) {
        // Hiding first means picking the already active mode just closes the chooser.
        hideChooser()
        if (mode == cfg.mode) return
        // Captured before cfg.mode is overwritten, because web start must know whether local was
        // running.
        val fromLocal = cfg.mode == "local"
        cfg.mode = mode
        PlayerLog.info("Player", "Modo $mode")
        if (mode == "local") {
            // Coming from an empty mode, stopWeb just clears an idle host.
            stopWeb()
            startLocal()
        } else {
            if (fromLocal) stopLocal()
            startWeb()
            // Calls the collector's runNow right after switching back to web.
            collector?.runNow()
        }
    }

    // ---- веб-логика: выбор и переключение макетов ----

    private fun playlist(): List<String> {
        // Keeps only scheduled layouts whose files are ready, falling back to the default layout.
        // For example, current [A, B] with A not ready gives [B]; if neither is ready and default
        // D is ready, it gives [D]; otherwise empty.
        val current = schedule.current()
        val ready = current.filter { id ->
            library.loadLayout(id)?.isReady(library.dir) == true
        }
        if (ready.isNotEmpty()) return ready
        val def = schedule.default ?: return emptyList()
        val layout = library.loadLayout(def) ?: return emptyList()
        return if (layout.isReady(library.dir)) listOf(def) else emptyList()
    }

    private fun evaluate() {
        if (cfg.mode != "web") return
        val list = playlist()
        // Keeps the showing layout if it is still in the playlist; otherwise starts the first
        // entry. WAITING appears only when nothing plays and no other status is up, so OFFLINE or
        // NOT_ACTIVE are not overwritten.
        val showing = view?.layout?.id
        if (list.isEmpty()) {
            if (showing == null && shown == null) showStatus(Status.WAITING)
            return
        }
        val isShowing = showing != null && (showing in list)
        if (!isShowing) play(list.first())
    }

    private fun onLayoutFinished(finishedId: String) {
        val list = playlist()
        if (list.isEmpty()) {
            // Repeats the finished layout when the playlist is empty.
            play(finishedId)    // плейлист пуст, повторяем тот же макет
            return
        }
        // With [A, B, C], finishing B gives (1+1) mod 3 = 2, so C plays; finishing C wraps to 0,
        // so A plays; an id no longer listed gives -1+1 = 0, so the first plays.
        val next = (list.indexOf(finishedId) + 1).mod(list.size)
        play(list[next])
    }

    private fun play(id: String) {
        // An unloadable id leaves the current view playing untouched.
        val layout = library.loadLayout(id) ?: return
        view?.release()
        host.removeAllViews()
        val lv = LayoutView(this, layout, library.dir) { main.post {
            // The identity check drops finish callbacks from a view that has since been replaced.
            if (view?.layout === layout) onLayoutFinished(id)
        } }
        view = lv
        currentId = id
        host.addView(lv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // OFFLINE and NOT_ACTIVE remain over the content.
        if (shown == Status.WAITING || shown == Status.CONNECTING) showStatus(null)
        lv.start()
        PlayerLog.info("Player", "Mostrando layout $id")
    }

    // ---- экраны состояния ----

    private fun showStatus(s: Status?, detail: String = "") {
        shown = s
        if (s == null) { status.visibility = View.GONE; return }
        // Shows the first 8 characters of the hardware key, uppercased.
        val idLine = "${tr("ID de pantalla", "Screen ID")}: ${cfg.hardwareKey.take(8).uppercase()}"
        when (s) {
            Status.CONNECTING -> status.set(
                tr("CONECTANDO…", "CONNECTING…"),
                tr("Conectando con el servidor de contenido.",
                   "Connecting to the content server."),
                idLine)
            Status.WAITING -> status.set(
                tr("PANTALLA ACTIVA", "SCREEN ACTIVE"),
                tr("Esperando su contenido…", "Waiting for your content…"),
                idLine)
            Status.OFFLINE -> status.set(
                tr("SIN CONEXIÓN", "OFFLINE"),
                tr("No se pudo conectar con el servidor.\nRevise la conexión a internet. Si sigue igual, llámenos.",
                   "Could not connect to the server.\nCheck the internet connection. If it continues, call us."),
                listOf(idLine, detail).filter { it.isNotEmpty() }.joinToString(" · "))
            Status.NOT_ACTIVE -> status.set(
                tr("SERVICIO NO ACTIVO", "SERVICE NOT ACTIVE"),
                tr("Su pantalla está lista, pero el servicio no está activo.\nRealice su pago para empezar a mostrar su contenido.",
                   "Your screen is ready, but the service is not active.\nMake your payment to start showing your content."),
                detail.ifEmpty { idLine })
        }
        status.visibility = View.VISIBLE
    }

    // ---- Collector.Listener ----

    override fun onStatus(state: Status?, detail: String) {
        main.post {
            // Пока идёт контент, сетевые сбои пользователю не показываем.
            // В локальном режиме отсутствие связи тоже не показываем.
            if (state == null && cfg.mode == "web") {
                // With content on screen, the status just hides. Otherwise WAITING is kept and
                // evaluate runs, which may start a layout or show WAITING again.
                if (view != null) { showStatus(null); return@post }
                if (shown != Status.WAITING) showStatus(null)
                evaluate()
            } else if (state == null) {
                showStatus(null)
            } else if (state != Status.OFFLINE || cfg.mode != "local") {
                showStatus(state, detail)
            } else showStatus(null)
        }
    }

    override fun onScheduleChanged(schedule: Schedule) {
        // The field is assigned on the main thread before evaluate reads it.
        main.post { this.schedule = schedule; evaluate() }
    }

    override fun onFilesChanged() {
        main.post { evaluate() }
    }

    override fun onAuthorized() {
        main.post {
            // Режим ещё не выбран: показать выбор. Дальше он доступен
            // из меню (хоткей или долгое нажатие).
            if (cfg.mode.isEmpty()) showChooser()
        }
    }

    /**
     * True in local mode and also while no mode is chosen.
     */
    override fun skipContent(): Boolean = cfg.mode != "web"
    override fun currentLayoutId(): String? = currentId

    override fun takeScreenshot(maxWidth: Int, done: (ByteArray?) -> Unit) {
        main.post {
            val root = window.decorView
            // A view with no size yet cannot be copied, so the caller gets null.
            if (root.width == 0 || root.height == 0) { done(null); return@post }
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            // PixelCopy delivers its result on this dedicated thread. It is quit in the finally
            // block, or in the catch if the request throws.
            val thread = HandlerThread("shot").apply { start() }
            try {
                PixelCopy.request(window, bmp, {
                    try {
                        if (it == PixelCopy.SUCCESS) {
                            val w = minOf(maxWidth, bmp.width)
                            val out = if (w < bmp.width)
                                // Scales only when wider than maxWidth and keeps the aspect ratio:
                                // 1920×1080 with maxWidth 640 becomes 640×360.
                                Bitmap.createScaledBitmap(bmp, w, bmp.height * w / bmp.width, true)
                            else bmp
                            val os = ByteArrayOutputStream()
                            // Encodes as JPEG at quality 80.
                            out.compress(Bitmap.CompressFormat.JPEG, 80, os)
                            done(os.toByteArray())
                        } else done(null)
                    } finally { thread.quitSafely() }
                }, Handler(thread.looper))
            } catch (e: Exception) { thread.quitSafely(); done(null) }
        }
    }

    // ---- хоткеи ----

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Открытый выбор режима закрывается кнопкой «назад»,
                // если режим уже выбран.
                if (chooser != null && cfg.mode.isNotEmpty()) { hideChooser(); return true }
                val now = System.currentTimeMillis()
                // The window opens at the first press and resets after 3 seconds. Five presses at
                // 0, 0.5, 1, 2 and 2.9 s exit; a press at 3.1 s starts a new count.
                if (now - firstBack > 3000) { firstBack = now; backPresses = 0 }
                backPresses++
                if (backPresses >= 5) {
                    // Пятое нажатие за 3 секунды отключает киоск-режим
                    // и закрывает приложение (выход техника).
                    Kiosk.setEnabled(this, false)
                    Toast.makeText(this, tr("Salida de técnico: la app no se volverá a abrir sola", "Technician exit: the app will not reopen by itself"), Toast.LENGTH_LONG).show()
                    finishAffinity()
                } else {
                    // Only the second press in a window shows the hint.
                    if (backPresses == 2) Toast.makeText(this,
                        tr("Modo pantalla activo · ☰ Menú (Web / Local)", "Screen mode active · ☰ Menu (Web / Local)"),
                        Toast.LENGTH_SHORT).show()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // startTracking is needed so onKeyLongPress fires and onKeyUp sees isTracking.
                event.startTracking(); return true
            }
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SETTINGS -> {
                showChooser(); return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // В локальном режиме короткое нажатие Enter открывает выбор режима.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            && event.isTracking && !event.isCanceled) {
            // In web mode a short press falls through to the default handling.
            if (cfg.mode == "local" && chooser == null) { showChooser(); return true }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // A long press opens the chooser in any mode; showChooser's own guards still apply.
            showChooser(); return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    // ---- служебное ----

    private fun openSetup() {
        startActivity(Intent(this, SetupActivity::class.java))
    }

    private fun hideSystemBars() {
        // Immersive sticky lets swiped-in bars hide again; it is reapplied on every resume.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /** Остановить и заново запустить плеер. */
    fun restart() {
        // stopPlayer clears the collector, so startPlayer builds everything anew, including a new
        // Xmds, library and server.
        stopPlayer()
        startPlayer()
    }

    private fun stopPlayer() {
        // The tick is removed before the collector stops and the views are released.
        main.removeCallbacks(tick)
        collector?.stop(); collector = null
        view?.release(); view = null
        stopLocal()
        host.removeAllViews()
        server?.stop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Restarts only when the extra is set and the player is already running.
        if (intent.getBooleanExtra(EXTRA_RESTART, false) && collector != null) restart()
    }

    override fun onPause() {
        // Marks the screen as not shown before the activity pauses.
        Kiosk.setOnScreen(false)
        super.onPause()
    }

    // ---- самозапуск ----

    /**
     * Один раз просим разрешение показа поверх других окон, чтобы
     * приложение могло само открыться снова, если его закроют.
     *
     * Больше не спрашиваем. Если такой настройки нет, сообщаем об этом
     * и идём дальше.
     */
    private fun askReopenPermission(then: () -> Unit) {
        val prefs = getSharedPreferences("xibo", MODE_PRIVATE)
        // Skips the prompt if reopening is already possible or was asked before. The flag is saved
        // before the dialog, so it appears at most once.
        if (Kiosk.canReopen(this) || prefs.getBoolean("askedOverlay", false)) { then(); return }
        prefs.edit().putBoolean("askedOverlay", true).apply()
        AlertDialog.Builder(this)
            .setTitle(tr("Abrir sola", "Reopen automatically"))
            .setMessage(tr("Para que la aplicación se vuelva a abrir sola si alguien la cierra, permita \"Mostrar sobre otras aplicaciones\" en la siguiente pantalla.",
                "So the app reopens by itself if someone closes it, allow \"Display over other apps\" on the next screen."))
            .setPositiveButton(tr("Permitir", "Allow")) { _, _ ->
                try {
                    // On success, then() is not called here; when the user comes back, onResume
                    // sees splashing false and opens setup if still unconfigured.
                    startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")))
                } catch (e: Exception) {
                    // Настройки нет, её можно включить через adb.
                    Toast.makeText(this, tr("Este equipo no tiene ese ajuste; se puede activar por adb.", "This device does not have that setting; it can be enabled with adb."), Toast.LENGTH_LONG).show()
                    then()
                }
            }
            .setNegativeButton(tr("Ahora no", "Not now")) { _, _ -> then() }
            .setOnCancelListener { then() }
            .show()
    }

    override fun onDestroy() {
        // Stops the tick, collector, views, upload server and local server before the activity
        // goes away.
        stopPlayer()
        super.onDestroy()
    }
}
