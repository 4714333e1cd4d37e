/*
 * Builds a full-screen panel: a web page in a WebView under a two-row button bar, with a draggable
 * rounded camera preview and a watermark on top. Button taps only call the public callback
 * properties, so the owner assigns onCam, onLive, onRecScreen and the rest to give them behaviour.
 * setPlaques supplies a banner list; paintPlaque draws the current banner, and the plRotate
 * runnable moves to the next one on the view's own message queue. The camera box position goes out
 * through pipPosChanged as fractions of the panel size and comes back in through placePip, which
 * applies it after layout.
 */
package com.pridenix.ltzapis

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.MotionEvent
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.camera.view.PreviewView
import androidx.core.view.WindowInsetsCompat

import kotlin.math.max

/**
 * Сайт в WebView + оверлей (плашки, окно камеры, watermark).
 * Кнопки: 🎥 камера, 🔴 эфир, ⏺ запись, 📲 поверх, 👤 окно камеры, 📣 реклама.
 */
class TerminalPane(private val act: Activity, url: String) : FrameLayout(act) {

    val web = WebView(act)
    val pipBox = FrameLayout(act)
    val preview = PreviewView(act).apply {
        // COMPATIBLE (TextureView)
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        // FILL_CENTER crops the camera frame to fill the 112×150 dp box instead of letterboxing
        // it.
        scaleType = PreviewView.ScaleType.FILL_CENTER
    }
    val bar = LinearLayout(act)
    /**
     * These have no initializers and are assigned once in init through pill, before any click
     * listener is attached.
     */
    val btnCam: Button; val btnLive: Button; val btnPip: Button; val btnRec: Button
    val btnAd: Button
    val status = TextView(act)

    /**
     * Default no-op lambdas mean a tap before the owner assigns a handler does nothing.
     */
    var onCam: () -> Unit = {}
    var onLive: () -> Unit = {}
    var onPip: () -> Unit = {}
    var onRecScreen: () -> Unit = {}   // запись экрана
    var onOverAll: () -> Unit = {}     // 📲 поверх других приложений
    /**
     * Receives the camera box position as fractions of the panel size: x at 200 px in a 1000 px
     * wide panel arrives as 0.2.
     */
    var pipPosChanged: (Float, Float) -> Unit = { _, _ -> }
    val watermark = TextView(act)

    // ── Плашки (баннеры), ротация ──
    val plaque = LinearLayout(act)
    private val plT = TextView(act)
    private val plS = TextView(act)
    var onAd: () -> Unit = {}
    /**
     * plIdx only ever counts up and is reduced modulo the list size when painting.
     */
    private var plList: List<VideoBanner> = emptyList()
    /**
     * The rotation period is in milliseconds and is replaced by setPlaques after clamping.
     */
    private var plIdx = 0; private var plMs = 9000L
    val webBox = FrameLayout(act)
    /**
     * It reschedules itself only while the plaque is visible and the list is non-empty, so hiding
     * the plaque stops rotation after the run already pending.
     */
    private val plRotate = object : Runnable { override fun run() {
        if (plaque.visibility == VISIBLE && plList.isNotEmpty()) { plIdx++; paintPlaque(); postDelayed(this, plMs) } }
    }

    /**
     * Converts dp to pixels with the screen density: at density 2.75, 16 dp gives 44 px.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density

    /**
     * Clearing stateListAnimator removes the press elevation. Minimum widths are zeroed and only
     * the 34 dp minimum height is kept, so short labels such as 👤 stay narrow.
     */
    private fun pill(t: String, bg: Int) = Button(act).apply {
        text = t; isAllCaps = false; setTextColor(0xFFFFFFFF.toInt()); textSize = 12.5f
        typeface = android.graphics.Typeface.DEFAULT_BOLD; stateListAnimator = null
        background = GradientDrawable().apply { cornerRadius = dp(16f); setColor(bg) }
        minHeight = dp(34f).toInt(); minimumHeight = dp(34f).toInt()
        minWidth = 0; minimumWidth = 0; setPadding(dp(10f).toInt(), 0, dp(10f).toInt(), 0)
    }

    init {
        setBackgroundColor(0xFF0B0E11.toInt())

        // ── две строки кнопок ──
        bar.orientation = LinearLayout.VERTICAL
        bar.setPadding(dp(6f).toInt(), dp(4f).toInt(), dp(6f).toInt(), dp(4f).toInt())
        bar.setBackgroundColor(0xFF0B0E11.toInt())

        val row1 = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val row2 = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(4f).toInt(), 0, 0) }

        btnCam = pill("🎥 Камера", 0xFF1F2937.toInt())
        btnLive = pill("🔴 Эфир", 0xFFDC2626.toInt())
        btnPip = pill("👤", 0xFF1F2937.toInt())
        btnRec = pill("⏺ Начать запись", 0xFF2563EB.toInt())
        btnAd = pill("📣 Реклама: вкл", 0xFF1F2937.toInt())

        status.setTextColor(0xFFFDE68A.toInt()); status.textSize = 11.5f
        status.typeface = android.graphics.Typeface.DEFAULT_BOLD
        status.setSingleLine(true); status.ellipsize = android.text.TextUtils.TruncateAt.END
        status.setPadding(dp(6f).toInt(), 0, 0, 0)

        // Every button gets wrap-content width and a 5 dp gap at its end.
        fun lp(w: Int) = LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(5f).toInt() }
        row1.addView(btnCam, lp(LinearLayout.LayoutParams.WRAP_CONTENT))
        row1.addView(btnLive, lp(LinearLayout.LayoutParams.WRAP_CONTENT))
        row1.addView(btnRec, lp(LinearLayout.LayoutParams.WRAP_CONTENT))
        // 📲 оверлей поверх других приложений
        row1.addView(pill("📲 Поверх", 0xFFB91C1C.toInt()).apply { setOnClickListener { onOverAll() } },
            lp(LinearLayout.LayoutParams.WRAP_CONTENT))

        row2.addView(btnPip, lp(LinearLayout.LayoutParams.WRAP_CONTENT))
        row2.addView(btnAd, lp(LinearLayout.LayoutParams.WRAP_CONTENT))
        row2.addView(status, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))   // статус занимает остаток строки

        bar.addView(row1); bar.addView(row2)

        btnCam.setOnClickListener { onCam() }
        btnLive.setOnClickListener { onLive() }
        btnPip.setOnClickListener { onPip() }
        btnRec.setOnClickListener { onRecScreen() }
        btnAd.setOnClickListener { onAd() }

        // ── WebView ──
        web.settings.apply {
            // JavaScript and DOM storage are enabled, and media may start without a user tap.
            javaScriptEnabled = true; domStorageEnabled = true; databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // The app tag is appended to the stock user agent, so page requests carry both.
            userAgentString = (userAgentString + " LTZapis/1.18")
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are switched on per WebView; the global setting on the line above
        // does not cover them.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        web.webViewClient = object : WebViewClient() {
            // чужие адреса и не-http(s) схемы открываются во внешнем приложении
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                // A missing host becomes an empty string, which matches no allowed suffix, so such
                // links are handed out.
                val u = r.url; val h = u.host ?: ""
                // Returning true cancels the load in the WebView; returning false lets the page
                // load in place.
                if (!(u.scheme == "https" || u.scheme == "http") ||
                    !(h.endsWith("maker-site.example") || h.endsWith("tradingview.com"))) {
                    // If no app can handle the link, the exception is swallowed and the tap has no
                    // effect.
                    try { act.startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                    return true
                }
                return false
            }
        }
        web.webChromeClient = WebChromeClient()
        web.loadUrl(url)

        // ── собираем ──
        val content = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        content.addView(bar, LinearLayout.LayoutParams(-1, -2))
        webBox.addView(web, FrameLayout.LayoutParams(-1, -1))
        // ── плашка ──
        plaque.orientation = LinearLayout.VERTICAL
        plaque.setPadding(dp(14f).toInt(), dp(7f).toInt(), dp(14f).toInt(), dp(7f).toInt())
        plT.setTextColor(0xFFFFFFFF.toInt()); plT.textSize = 15f
        plT.typeface = android.graphics.Typeface.DEFAULT_BOLD
        plT.setSingleLine(true); plT.ellipsize = android.text.TextUtils.TruncateAt.END
        plS.setTextColor(0xE6FFFFFF.toInt()); plS.textSize = 12f
        plS.setSingleLine(true); plS.ellipsize = android.text.TextUtils.TruncateAt.END
        plaque.addView(plT); plaque.addView(plS); plaque.visibility = GONE
        // The plaque is pinned to the bottom of the web area and lifted 96 dp, above the
        // watermark, which sits 70 dp up.
        webBox.addView(plaque, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
            bottomMargin = dp(96f).toInt(); leftMargin = dp(10f).toInt(); rightMargin = dp(10f).toInt() })
        // Height 0 with weight 1 gives the web area all the height the bar leaves.
        content.addView(webBox, LinearLayout.LayoutParams(-1, 0, 1f))
        addView(content, FrameLayout.LayoutParams(-1, -1))

        // отступы под системные панели и вырез экрана
        setOnApplyWindowInsetsListener { v, insets ->
            val ins = WindowInsetsCompat.toWindowInsetsCompat(insets, v)
                .getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            // The whole panel is padded by the system bars and cutout, so the bar and the
            // top-start camera box stay clear of them; the insets are returned unconsumed.
            v.setPadding(ins.left, ins.top, ins.right, ins.bottom); insets
        }

        // ── окно камеры со скруглёнными углами, перетаскивается ──
        pipBox.clipToOutline = true
        // The outline together with clipToOutline clips the preview itself to the rounded corners;
        // the rounded background alone would leave square video corners.
        pipBox.outlineProvider = object : android.view.ViewOutlineProvider() {
            override fun getOutline(v: android.view.View, o: android.graphics.Outline) {
                o.setRoundRect(0, 0, v.width, v.height, dp(14f)) }
        }
        pipBox.background = GradientDrawable().apply {
            cornerRadius = dp(14f); setColor(0xFF000000.toInt()); setStroke(dp(2f).toInt(), 0xAAFFFFFF.toInt()) }
        pipBox.addView(preview, FrameLayout.LayoutParams(-1, -1))
        addView(pipBox, FrameLayout.LayoutParams(dp(112f).toInt(), dp(150f).toInt(), Gravity.TOP or Gravity.START))
        // On press, the offsets between the finger and the box corner are captured so the box does
        // not jump under the finger.
        var dx = 0f; var dy = 0f
        // Every touch is consumed. On release or cancel, the position is reported divided by at
        // least 1, so an unmeasured panel causes no division by zero.
        pipBox.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { dx = e.rawX - v.x; dy = e.rawY - v.y }
                MotionEvent.ACTION_MOVE -> {
                    // The box is clamped inside the panel; coerceAtLeast(0) keeps the range valid
                    // when the panel is smaller than the box.
                    v.x = (e.rawX - dx).coerceIn(0f, (width - v.width).toFloat().coerceAtLeast(0f))
                    v.y = (e.rawY - dy).coerceIn(0f, (height - v.height).toFloat().coerceAtLeast(0f))
                }
                // позиция отдаётся в долях от размера панели
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    pipPosChanged(v.x / max(1, width), v.y / max(1, height))
            }; true
        }

        // ── Watermark LT Запись поверх окна терминала ──
        watermark.text = "Снято в LT Запись · maker-site.example"
        watermark.setTextColor(0xCCFFFFFF.toInt()); watermark.textSize = 11f
        watermark.setPadding(dp(8f).toInt(), dp(3f).toInt(), dp(8f).toInt(), dp(3f).toInt())
        watermark.background = GradientDrawable().apply { cornerRadius = dp(10f); setColor(0x99000000.toInt()) }
        // The watermark sits at the bottom-end corner of the web area, raised 70 dp.
        webBox.addView(watermark, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END).apply {
            bottomMargin = dp(70f).toInt(); rightMargin = dp(8f).toInt() })
    }

    /**
     * Insets are requested again on attach, so the padding listener runs once the view is in a
     * window.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); requestApplyInsets() }

    /**
     * Running in post lets width and height be measured first. Negative fractions mean no saved
     * position: the box goes to the right edge less 10 dp, 140 dp above the bottom. Otherwise fx
     * 0.5 in a 1000 px panel gives x 500, then the result is clamped into the panel.
     */
    fun placePip(fx: Float, fy: Float) {
        post {
            pipBox.x = if (fx < 0) width - pipBox.width - dp(10f) else fx * width
            pipBox.y = if (fy < 0) height - pipBox.height - dp(140f) else fy * height
            pipBox.x = pipBox.x.coerceIn(0f, (width - pipBox.width).toFloat().coerceAtLeast(0f))
            pipBox.y = pipBox.y.coerceIn(0f, (height - pipBox.height).toFloat().coerceAtLeast(0f))
        }
    }
    /**
     * The string is parsed and re-serialised before loading; any exception is ignored and the
     * current page stays.
     */
    fun open(u: String) { try { web.loadUrl(Uri.parse(u).toString()) } catch (_: Exception) {} }

    /** Плашки с ротацией; on=false → плашки скрыты. */
    fun setPlaques(list: List<VideoBanner>, rotateSeconds: Int, on: Boolean) {
        plList = list
        // The seconds are clamped to 3–600, so 1 becomes 3000 ms and 900 becomes 600000 ms.
        plMs = (rotateSeconds.coerceIn(3, 600)) * 1000L
        btnAd.text = if (on) "📣 Реклама: вкл" else "📣 Реклама: выкл"
        // An empty list only dims the ad button; the button stays clickable.
        btnAd.alpha = if (list.isEmpty()) 0.45f else 1f
        val show = on && list.isNotEmpty()
        plaque.visibility = if (show) VISIBLE else GONE
        // Pending rotation runs are removed first, so repeated calls never leave two rotation
        // chains running.
        removeCallbacks(plRotate)
        if (show) { paintPlaque(); postDelayed(plRotate, plMs) }
    }
    private fun paintPlaque() {
        if (plList.isEmpty()) return
        // With plIdx 7 and 3 banners, index 1 is shown.
        val b = plList[plIdx % plList.size]
        val c1 = OverlayPainter.parseColor(b.color, 0xFF2EBD85.toInt())
        // The second gradient colour falls back to the first, which gives a flat fill.
        val c2 = OverlayPainter.parseColor(b.color2, c1)
        val fg = OverlayPainter.parseColor(b.fg, 0xFFFFFFFF.toInt())
        plT.text = b.text; plT.setTextColor(fg)
        // The subtitle keeps the RGB of fg but forces alpha to 0xE6, about 90% opacity.
        plS.text = b.sub; plS.setTextColor((0xE6000000.toInt()) or (fg and 0x00FFFFFF))
        // A blank subtitle is collapsed, so the plaque shrinks to the title line.
        plS.visibility = if (b.sub.isBlank()) GONE else VISIBLE
        plaque.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(c1, c2)).apply {
            cornerRadius = dp(14f); setStroke(dp(1f).toInt(), 0x55FFFFFF) }
        plaque.alpha = 0.95f
    }
}
