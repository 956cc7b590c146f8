/*
 * An activation screen for an unlinked player. Pressing the button starts a worker thread that
 * asks CodeLink for a code tied to the hardware key and shows that code. The thread then calls
 * CodeLink.check every 10 seconds until it returns a link; at that point the CMS URL and key are
 * saved in Config and PlayerActivity opens. The fields codes and polling are shared between the UI
 * thread and the workers. A newer press or openPlayer/onDestroy makes any older loop exit, and the
 * Back key is swallowed until Config reports it is configured.
 */
package com.raltevan.xiboplayer

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.Locale

/**
 * Código de vinculación: genera y muestra un código que se da al agente; la
 * pantalla consulta cada pocos segundos y se activa sola al quedar vinculada.
 */
class SetupActivity : Activity() {

    /**
     * Read for hardwareKey and isConfigured, and written with cmsUrl and serverKey once the link
     * succeeds.
     */
    private lateinit var cfg: Config
    private lateinit var codeText: TextView
    private lateinit var hint: TextView
    private lateinit var button: Button

    /**
     * The most recent code; each worker compares it by identity with its own, so a new press stops
     * older polling loops.
     */
    private var codes: CodeLink.Codes? = null
    /**
     * Used to move UI updates from the worker thread onto the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile because the main thread clears it (openPlayer, onDestroy) while workers read it.
     */
    @Volatile private var polling = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cfg = Config(this)
        val dp = { v: Float -> Brand.dp(this, v) }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = Brand.rounded(0xE6FFFFFF.toInt(), dp(24f))
            setPadding(dp(26f).toInt(), dp(26f).toInt(), dp(26f).toInt(), dp(26f).toInt())
            elevation = dp(10f)
        }

        content.addView(TextView(this).apply {
            text = tr("", "ACTIVATION CODE")
            textSize = 16f; setTextColor(0xFF333333.toInt())
            typeface = Typeface.DEFAULT_BOLD; letterSpacing = 0.1f
            gravity = Gravity.CENTER
        })

        codeText = TextView(this).apply {
            text = ""
            textSize = 52f; setTextColor(Brand.ORANGE)
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            letterSpacing = 0.18f; gravity = Gravity.CENTER
            setPadding(0, dp(10f).toInt(), 0, dp(10f).toInt())
        }
        content.addView(codeText)

        button = Button(this).apply {
            text = tr("OBTENER CÓDIGO", "GET CODE")
            textSize = 20f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD
            isAllCaps = false
            background = buttonBg(focused = false)
            setPadding(dp(30f).toInt(), dp(14f).toInt(), dp(30f).toInt(), dp(14f).toInt())
            // On focus the button gets the bright background with a white border and grows 5%,
            // which shows the D-pad selection.
            setOnFocusChangeListener { v, f ->
                v.background = buttonBg(f)
                v.scaleX = if (f) 1.05f else 1f; v.scaleY = v.scaleX
            }
            setOnClickListener { startCode() }
        }
        content.addView(button, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(6f).toInt()
        })

        hint = TextView(this).apply {
            textSize = 15f; setTextColor(0xFF444444.toInt()); gravity = Gravity.CENTER
            setPadding(0, dp(16f).toInt(), 0, 0); setLineSpacing(0f, 1.15f)
            text = tr(
                "Pulse el botón para obtener su código y déselo al agente cuando llame.",
                "Press the button to get your code and give it to the agent when you call."
            )
        }
        content.addView(hint)

        // The footer shows the first 8 characters of hardwareKey in upper case, e.g. "Screen ID:
        // 1A2B3C4D".
        val root = BrandScreen(this, content).apply {
            set(
                tr("ACTIVE SU PANTALLA", "ACTIVATE YOUR SCREEN"),
                tr(
                    "Esta pantalla todavía no tiene el servicio activo.\nActive su suscripción para mostrar su contenido.",
                    "This screen does not have an active service yet.\nActivate your subscription to show your content."
                ),
                tr("ID de pantalla", "Screen ID") + ": " +
                    cfg.hardwareKey.take(8).uppercase()
            )
        }
        setContentView(root)
        // Initial focus goes to the button so a remote's OK key can press it at once.
        button.requestFocus()
        hideSystemBars()
    }

    private fun buttonBg(focused: Boolean): GradientDrawable = Brand.rounded(
        if (focused) Brand.ORANGE else Brand.ORANGE_DARK, Brand.dp(this, 30f),
        if (focused) Brand.dp(this, 3f).toInt() else 0, Color.WHITE
    )

    /**
     * The button is disabled until the worker posts a result, so only one request is in flight per
     * press.
     */
    private fun startCode() {
        button.isEnabled = false
        codeText.text = ""
        // Network calls run off the main thread; only posted blocks touch views.
        Thread {
            try {
                val c = CodeLink.generate(cfg.hardwareKey)
                // Stored before the loop starts so the identity check below matches this worker's
                // code.
                codes = c
                main.post {
                    codeText.text = c.userCode
                    hint.text = tr(
                        "Llame al 555-010-0100 y dé este código.\nLa pantalla se activará sola.",
                        "Call 555-010-0100 and give this code.\nThe screen will activate by itself."
                    )
                    button.text = tr("NUEVO CÓDIGO", "NEW CODE")
                    button.isEnabled = true
                    button.requestFocus()
                }
                polling = true
                // The loop ends when polling is cleared, a newer press has replaced codes, or the
                // activity is finishing.
                while (polling && codes === c && !isFinishing) {
                    Thread.sleep(10_000)
                    // Checked again after the sleep, since another press or onDestroy may have
                    // happened during those 10 seconds.
                    if (!polling || codes !== c) return@Thread
                    // A null result means the code is not linked yet, so the loop keeps waiting.
                    val link = CodeLink.check(c)
                    if (link != null) {
                        // Config writes and navigation run on the main thread; the worker returns
                        // right after posting.
                        main.post {
                            // Quita la ruta que el CMS pega a su URL de tablero.
                            cfg.cmsUrl = cleanCmsUrl(link.cmsAddress)
                            cfg.serverKey = link.cmsKey
                            Toast.makeText(this, tr("¡Pantalla conectada!", "Screen connected!"), Toast.LENGTH_LONG).show()
                            openPlayer()
                        }
                        return@Thread
                    }
                }
            } catch (e: Exception) {
                // Any exception from generate or check, including one thrown mid-polling, ends
                // this worker and resets the UI to a retry state.
                main.post {
                    codeText.text = ""
                    hint.text = tr(
                        "No se pudo obtener un código. Revise la conexión a internet y pulse el botón otra vez.",
                        "Could not get a code. Check the internet connection and press the button again."
                    )
                    button.text = tr("REINTENTAR", "TRY AGAIN")
                    button.isEnabled = true
                    button.requestFocus()
                }
            }
        }.start()
    }

    /**
     * Clearing polling stops remaining loops; CLEAR_TOP removes activities above an existing
     * PlayerActivity in the task, and finish() drops this screen.
     */
    private fun openPlayer() {
        polling = false
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_RESTART, true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    // Mientras la pantalla no esté configurada, Atrás no sale del alta.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Consuming Back keeps an unconfigured device on this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && !cfg.isConfigured) return true
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Kiosk is told this screen is in front only between onResume and onPause.
     */
    override fun onResume() { super.onResume(); Kiosk.setOnScreen(true) }
    override fun onPause() { Kiosk.setOnScreen(false); super.onPause() }

    /**
     * A sleeping worker sees this after it wakes and exits without calling check.
     */
    override fun onDestroy() { polling = false; super.onDestroy() }

    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        // Immersive sticky mode hides the status and navigation bars; a swipe shows them only
        // briefly.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }

    companion object {
        /**
         * Quita la ruta de panel que el CMS pega a su URL, para quedarse con
         * la raíz: "http://{host}/index.php" · ".../dashboard" · ".../login".
         * Puede haber varias superpuestas, por eso se repite hasta que nada sobre.
         */
        fun cleanCmsUrl(input: String): String {
            var url = input.trim().substringBefore('?').substringBefore('#').trimEnd('/')
            val suffixes = listOf("", "/index.php", "/login", "/dashboard", "/statusdashboard",
                "/display/view", "/layout/view", "/library/view", "/schedule/view", "/campaign/view")
            var changed = true
            while (changed) {
                changed = false
                for (s in suffixes) {
                    // The empty suffix never matches, and lowercasing with Locale.ROOT makes the
                    // check case-insensitive ("/Dashboard" is also removed).
                    if (s.isNotEmpty() && url.lowercase(Locale.ROOT).endsWith(s)) {
                        url = url.dropLast(s.length).trimEnd('/'); changed = true
                    }
                }
            }
            return url
        }
    }
}
