/*
 * Shows a recording overlay above other apps as up to three separate WindowManager windows: a
 * draggable front-camera preview box, a control bar with a timer and pause, stop, banner and
 * camera buttons, and a draggable banner that rotates through slides. show() builds the windows
 * and moves the class's own lifecycle to RESUMED so CameraX can bind to it, then starts the timer
 * tick on the main handler. hide() stops the posted runnables, unbinds the preview, marks the
 * lifecycle DESTROYED and removes the windows. Window positions, camera size and banner visibility
 * persist between sessions in a private SharedPreferences file, while stop and pause are handed to
 * the owner's callbacks.
 */
package com.pridenix.ltzapis

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import java.util.Locale

/**
 * Плавающий overlay запущенной записи (поверх других приложений):
 *
 *  1) БАННЕР — полоса, перетаскиваемая по вертикали (цвет берётся через
 *     OverlayPainter, с учётом hex и 2-го цвета градиента).
 *  2) ПЕРЕТАСКИВАЕМОЕ ОКНО КАМЕРЫ — тащишь за любую точку. Размер меняется
 *     pinch-щипком и кнопкой «⤢» (цикл S/M/L). В нём — живой превью
 *     ФРОНТАЛЬНОЙ камеры через CameraX.
 *  3) ПАНЕЛЬ-ПАЛОЧКА — таймер, ⏸ пауза, ⏹ стоп, 📣 показать/скрыть баннер,
 *     👤 показать/скрыть камеру.
 *
 * Камера идёт через свой собственный LifecycleOwner со state RESUMED
 * (без ProcessLifecycleOwner).
 */
class FloatingOverlay(
    private val ctx: Context,
    private val onStop: () -> Unit,
    private val onPause: (Boolean) -> Boolean, // (toPause) -> success
) : LifecycleOwner {

    /**
     * The registry is the lifecycle that CameraX binds to in bindCamera. show() drives it to
     * CREATED and then RESUMED, and hide() drives it to DESTROYED, so the camera runs only while
     * the overlay is shown.
     */
    private val reg = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = reg

    private val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * All posted runnables and view updates go through this main-thread handler, and hide()
     * removes tick and rotate from it.
     */
    private val ui = Handler(Looper.getMainLooper())
    private fun dp(v: Float) = v * ctx.resources.displayMetrics.density
    /**
     * sw and sh are read on every use rather than cached, so each clamp follows the current
     * display metrics.
     */
    private val sw get() = ctx.resources.displayMetrics.widthPixels
    private val sh get() = ctx.resources.displayMetrics.heightPixels

    // ── состояние ──
    var shown = false
        private set
    private val prefs = ctx.getSharedPreferences("ltz_overlay", Context.MODE_PRIVATE)
    /**
     * Timer bookkeeping is in elapsedRealtime milliseconds. startedAt is set in show(), pausedAt
     * is nonzero only while paused, and pausedTotal adds up the finished pauses.
     */
    private var startedAt = 0L
    private var pausedAt = 0L
    private var pausedTotal = 0L
    /**
     * banIdx only grows. paintBanner takes it modulo banners.size, so with three slides, index 7
     * shows slide 1.
     */
    private var banIdx = 0
    private var banners: List<VideoBanner> = emptyList()
    private var rotateMs = 9_000L
    private var banOn = prefs.getBoolean("ban_on", true)
    private var camOn = true

    private var camBox: FrameLayout? = null
    private var camLp: WindowManager.LayoutParams? = null
    private var ctl: LinearLayout? = null
    private var ctlLp: WindowManager.LayoutParams? = null
    private var ban: LinearLayout? = null
    private var banLp: WindowManager.LayoutParams? = null
    private lateinit var tTime: TextView
    private lateinit var bPause: TextView
    private lateinit var bBan: TextView
    private lateinit var bCam: TextView
    private lateinit var banT: TextView
    private lateinit var banS: TextView

    /**
     * Starts at the saved value or at the middle size step, 0.33. setFrac keeps it within
     * 0.18..0.60.
     */
    private var frac = prefs.getFloat("frac", SIZES[1]) // доля ширины экрана для окна камеры

    private var provider: ProcessCameraProvider? = null
    private var preview: Preview? = null

    companion object {
        const val TAG = "LTZapis"
        // шаги размера камеры (доля ширины экрана): S / M / L
        val SIZES = floatArrayOf(0.25f, 0.33f, 0.45f)
        fun canDraw(c: Context) = Settings.canDrawOverlays(c)

        /** Чистое вычисление размеров перетаскиваемого окна камеры (без Android View).
         *  frac  — доля ширины экрана (0.18..0.60)
         *  screenW — ширина экрана в пикселях
         *  Возвращает Pair(width, height): ширина ограничена 18..60%, высота — 3:4. */
        fun camSize(screenW: Int, frac: Float): Pair<Int, Int> {
            // Example: screenW 1080 and frac 0.33 give w 356 and h 356*4/3 = 474. A frac of 0.9
            // clamps to 0.60, which gives w 648 and h 864.
            val w = (screenW * frac.coerceIn(0.18f, 0.60f)).toInt()
            val h = w * 4 / 3
            return Pair(w, h)
        }
    }

    /**
     * Redraws the timer every 500 ms and stops rescheduling itself once shown is false.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!shown) return
            val now = SystemClock.elapsedRealtime()
            // While paused, the clock is frozen at pausedAt. Example: started at 10000 and paused
            // at 75000, with 5000 ms of earlier pauses, gives 60000 ms, which is shown as 01:00.
            val effective = (if (pausedAt > 0) pausedAt else now) - startedAt - pausedTotal
            val s = effective / 1000
            tTime.text = (if (pausedAt > 0) "⏸ " else "● ") + String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
            ui.postDelayed(this, 500)
        }
    }
    /**
     * Moves to the next slide every rotateMs. Only addBanner first schedules it, so it never runs
     * when there are no slides.
     */
    private val rotate = object : Runnable {
        override fun run() { if (!shown) return; banIdx++; paintBanner(); ui.postDelayed(this, rotateMs) }
    }

    /**
     * Anchors each window at the top-left, so x and y are pixel offsets from that corner.
     * NOT_FOCUSABLE and NOT_TOUCH_MODAL let keys and touches outside the window reach the app
     * underneath.
     */
    private fun lp(w: Int, h: Int, x: Int, y: Int) =
        WindowManager.LayoutParams(
            w, h, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START; this.x = x; this.y = y
            title = "LT Zapis overlay" }

    // ════════════════════════════════════════════════════════ ПОКАЗАТЬ ══════
    fun show(cfg: OverlayCfg, withCamera: Boolean) {
        // Returns early when already shown or when the overlay permission is missing, so repeated
        // calls cannot add duplicate windows.
        if (shown || !canDraw(ctx)) return
        shown = true
        reg.currentState = Lifecycle.State.CREATED
        startedAt = SystemClock.elapsedRealtime()
        // The rotation interval is clamped to 3..600 seconds, so 1 becomes 3000 ms and 9 becomes
        // 9000 ms.
        banners = cfg.shown(); rotateMs = cfg.rotateSeconds.coerceIn(3, 600) * 1000L
        try {
            // The order matters: banners is assigned before addControls and addBanner read it. The
            // camera is added first because addControls offers the camera and size buttons only
            // when camBox exists. A failure partway is logged, and any windows already added stay
            // on screen.
            if (withCamera) addCamera()
            addControls()
            if (banners.isNotEmpty()) addBanner()
        } catch (e: Exception) {
            Log.e(TAG, "overlay show", e)
        }

        // The lifecycle must be RESUMED before bindCamera runs, since CameraX starts the preview
        // only for an active lifecycle owner.
        reg.currentState = Lifecycle.State.RESUMED
        if (withCamera) bindCamera()
        ui.post(tick)
    }

    // перетаскиваемое окно камеры
    private fun addCamera() {
        val (w, h) = camSize(sw, frac)
        val r = dp(18f)

        val box = FrameLayout(ctx).apply {
            // Clipping to the rounded outline keeps the preview inside the 18 dp corners.
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, o: Outline) =
                    o.setRoundRect(0, 0, v.width, v.height, r)
            }
            background = GradientDrawable().apply { cornerRadius = r; setColor(0xFF000000.toInt()) }
        }
        val pv = PreviewView(ctx).apply {
            // COMPATIBLE mode makes the preview draw through a TextureView inside the view
            // hierarchy, so it follows the box's rounded clip.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
        box.addView(pv, FrameLayout.LayoutParams(-1, -1))
        // полупрозрачная белая рамка по угловому радиусу окна
        val border = View(ctx).apply {
            background = GradientDrawable().apply {
                cornerRadius = r; setColor(0); setStroke(dp(2f).toInt(), 0xCCFFFFFF.toInt())
            }
        }
        box.addView(border, FrameLayout.LayoutParams(-1, -1))

        // By default the box sits 12 dp from the right edge and 55% down the screen. Saved or
        // default values are clamped so the whole box stays on screen; for example, x 2000 on a
        // 1080-wide screen with w 356 becomes 724.
        val x = prefs.getInt("cx", (sw - w - dp(12f).toInt()))
        val y = prefs.getInt("cy", (sh * 0.55f).toInt())
        camLp = lp(w, h, x.coerceIn(0, maxOf(0, sw - w)), y.coerceIn(0, maxOf(0, sh - h)))
        // The tag holds the PreviewView so that bindCamera can find it through camBox.
        camBox = box; box.tag = pv

        // pinch для смены размера (ScaleGestureDetector), тап = сменить размер циклом
        val sgd = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(d: ScaleGestureDetector): Boolean { setFrac(frac * d.scaleFactor, save = false); return true }
            override fun onScaleEnd(d: ScaleGestureDetector) { prefs.edit().putFloat("frac", frac).apply() }
        })
        // A short tap on the box cycles the size, and the new position is saved only when a drag
        // ends.
        drag(box, camLp!!, gesture = sgd, onTap = { cycleSize() }) {
            prefs.edit().putInt("cx", camLp!!.x).putInt("cy", camLp!!.y).apply()
        }
        wm.addView(box, camLp)
    }

    /** Пересчитать размер окна камеры по frac и при save сохранить. */
    private fun setFrac(f: Float, save: Boolean = true) {
        // Clamped here as well as in camSize, so frac itself cannot drift outside the range over
        // repeated pinches.
        frac = f.coerceIn(0.18f, 0.60f)
        val box = camBox ?: return; val l = camLp ?: return
        val (w, h) = camSize(sw, frac)
        l.width = w; l.height = h
        // After a resize, the position is clamped again so that a larger box stays on screen.
        l.x = l.x.coerceIn(0, maxOf(0, sw - w)); l.y = l.y.coerceIn(0, maxOf(0, sh - h))
        // Update failures, such as a view that is no longer attached, are ignored.
        try { wm.updateViewLayout(box, l) } catch (e: Exception) {}
        if (save) prefs.edit().putFloat("frac", frac).apply()
    }

    private fun cycleSize() {
        // Picks the first step clearly larger than the current fraction and wraps to the smallest.
        // For example, 0.33 goes to 0.45, 0.45 wraps to 0.25, and a pinched 0.32 goes to 0.45
        // because 0.33 falls inside the 0.02 margin.
        val next = SIZES.firstOrNull { it > frac + 0.02f } ?: SIZES[0]
        setFrac(next)
    }

    private fun bindCamera() {
        // Returns without binding when the camera window was not added or the camera permission
        // has not been granted.
        val pv = (camBox?.tag as? PreviewView) ?: return
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        val f = ProcessCameraProvider.getInstance(ctx)
        // The listener runs on the main executor once the provider future completes. It checks
        // shown again because hide() may have run in the meantime.
        f.addListener({
            try {
                if (!shown) return@addListener
                val p = f.get()
                provider = p
                // unbindAll clears any earlier use cases before the front-camera preview is bound
                // to this overlay's lifecycle.
                p.unbindAll()
                val prev = Preview.Builder().build().also { it.setSurfaceProvider(pv.surfaceProvider) }
                p.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, prev)
                preview = prev
            } catch (e: Exception) {
                Log.e(TAG, "overlay camera", e)
                Toast.makeText(ctx, "Фронтальная камера недоступна: " + e.message, Toast.LENGTH_LONG).show()
            }
        }, ContextCompat.getMainExecutor(ctx))
    }

    // панель управления (чип-кнопки)
    private fun chip(t: String, bg: Int) = TextView(ctx).apply {
        // The same rounded, bold, white-text chip style is used for every control-bar button.
        text = t; setTextColor(0xFFFFFFFF.toInt()); textSize = 15f; typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER; val p = dp(9f).toInt(); setPadding(p, dp(5f).toInt(), p, dp(5f).toInt())
        background = GradientDrawable().apply { cornerRadius = dp(14f); setColor(bg) }
    }

    private fun addControls() {
        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(5f).toInt(), dp(4f).toInt(), dp(5f).toInt(), dp(4f).toInt())
            background = GradientDrawable().apply { cornerRadius = dp(18f); setColor(0xB3000000.toInt()) /* ~70% */
                setStroke(dp(1f).toInt(), 0x44FFFFFF) }
        }
        tTime = TextView(ctx).apply {
            text = "● 00:00"; setTextColor(0xFFFF5A6E.toInt()); textSize = 14f
            typeface = Typeface.DEFAULT_BOLD; setPadding(dp(6f).toInt(), 0, dp(6f).toInt(), 0)
        }
        bPause = chip("⏸", 0xFF374151.toInt())
        val bStop = chip("⏹", 0xFFDC2626.toInt())
        bBan = chip("📣", 0xFF374151.toInt())
        bCam = chip("👤", 0xFF374151.toInt())
        fun v() = LinearLayout.LayoutParams(-2, -2).also { it.marginStart = dp(4f).toInt() }
        bar.addView(tTime)
        bar.addView(bPause, v()); bar.addView(bStop, v())
        // The banner toggle appears only when there are slides, and the camera and size buttons
        // appear only when the camera window exists.
        if (banners.isNotEmpty()) bar.addView(bBan, v())
        if (camBox != null) {
            bar.addView(bCam, v())
            val bSize = chip("⤢", 0xFF374151.toInt()).apply { setOnClickListener { cycleSize() } }
            bar.addView(bSize, v())
        }

        bStop.setOnClickListener { onStop() }
        bPause.setOnClickListener {
            // toPause is true when the overlay is not paused. The local timer changes only if
            // onPause reports success; otherwise a toast is shown and the state is left as it was.
            val toPause = pausedAt == 0L
            val ok = onPause(toPause)
            if (ok) {
                // On resume, the pause length is added to pausedTotal; for example, a pause from
                // 40000 to 52000 adds 12000 ms.
                if (toPause) pausedAt = SystemClock.elapsedRealtime()
                else { pausedTotal += SystemClock.elapsedRealtime() - pausedAt; pausedAt = 0 }
                bPause.text = if (toPause) "▶" else "⏸"
            } else Toast.makeText(ctx, "Пауза недоступна на этом телефоне", Toast.LENGTH_SHORT).show()
        }
        bBan.setOnClickListener {
            // The banner choice is saved, so a new overlay starts with the same visibility.
            banOn = !banOn
            prefs.edit().putBoolean("ban_on", banOn).apply()
            ban?.visibility = if (banOn) View.VISIBLE else View.GONE
            bBan.alpha = if (banOn) 1f else 0.5f
        }
        // The button is dimmed to half alpha when the banner starts hidden, so it matches the
        // saved banOn state.
        bBan.alpha = if (banOn) 1f else 0.5f
        bCam.setOnClickListener {
            // camOn is not stored and starts as true for each new instance.
            camOn = !camOn
            camBox?.visibility = if (camOn) View.VISIBLE else View.GONE
            bCam.alpha = if (camOn) 1f else 0.5f
        }

        // By default the bar sits 10 dp from the left and 56 dp from the top. Its final position
        // is saved under kx and ky after each drag.
        val l = lp(-2, -2, prefs.getInt("kx", dp(10f).toInt()), prefs.getInt("ky", dp(56f).toInt()))
        ctl = bar; ctlLp = l
        drag(bar, l, gesture = null, onTap = null) { prefs.edit().putInt("kx", l.x).putInt("ky", l.y).apply() }
        wm.addView(bar, l)
    }

    private fun addBanner() {
        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14f).toInt(), dp(7f).toInt(), dp(14f).toInt(), dp(7f).toInt())
        }
        banT = TextView(ctx).apply { setTextColor(0xFFFFFFFF.toInt()); textSize = 15f
            typeface = Typeface.DEFAULT_BOLD; isSingleLine = true; ellipsize = TextUtils.TruncateAt.END }
        banS = TextView(ctx).apply { setTextColor(0xE6FFFFFF.toInt()); textSize = 12f
            isSingleLine = true; ellipsize = TextUtils.TruncateAt.END }
        bar.addView(banT); bar.addView(banS)

        val m = dp(10f).toInt()
        // The banner spans the screen width minus a 10 dp margin on each side and starts at 80% of
        // the screen height by default. fixedX keeps it from moving sideways.
        val l = lp(sw - m * 2, -2, m, prefs.getInt("by", (sh * 0.80f).toInt()))
        ban = bar; banLp = l
        drag(bar, l, gesture = null, onTap = null, fixedX = true) { prefs.edit().putInt("by", l.y).apply() }
        bar.visibility = if (banOn) View.VISIBLE else View.GONE
        paintBanner()
        wm.addView(bar, l)
        // The first rotation waits a full interval, because the first slide has just been painted.
        ui.postDelayed(rotate, rotateMs)
    }

    private fun paintBanner() {
        val bar = ban ?: return
        // Returns when there are no slides, so the modulo never divides by zero.
        val slide = if (banners.isEmpty()) return else banners[banIdx % banners.size]
        val fromC = OverlayPainter.parseColor(slide.color, 0xFF2EBD85.toInt())
        // The first color is the fallback for the second, so both gradient stops match when only
        // one color is given.
        val toC = OverlayPainter.parseColor(slide.color2, fromC)
        val fgC = OverlayPainter.parseColor(slide.fg, 0xFFFFFFFF.toInt())
        banT.text = slide.text; banT.setTextColor(fgC)
        banS.text = slide.sub
        // The subtitle keeps the foreground RGB but its alpha is forced to 0xE6, about 90%.
        banS.setTextColor((fgC and 0x00FFFFFF) or 0xE6000000.toInt())
        banS.visibility = if (slide.sub.isBlank()) View.GONE else View.VISIBLE
        bar.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(fromC, toC))
            .apply { cornerRadius = dp(14f); setStroke(dp(1f).toInt(), 0x55FFFFFF) }
        bar.alpha = 0.95f
    }

    // Универсальное перетаскивание + опц. pinch. onTap — на короткий тап.
    private fun drag(
        v: View,
        l: WindowManager.LayoutParams,
        gesture: ScaleGestureDetector?,
        onTap: (() -> Unit)?,
        fixedX: Boolean = false,
        saved: () -> Unit,
    ) {
        // Each view gets its own gesture state, held in the listener closure: the raw touch point
        // and window position at ACTION_DOWN, whether the touch slop was exceeded, and whether a
        // multi-touch gesture happened.
        var downX = 0f; var downY = 0f; var startX = 0; var startY = 0; var moved = false
        var multi = false
        val touch = ViewConfiguration.get(ctx).scaledTouchSlop
        v.setOnTouchListener { _, e ->
            gesture?.onTouchEvent(e)
            // Any multi-pointer event or active pinch marks the gesture as multi and consumes it,
            // so a pinch neither moves the window nor counts as a tap.
            if (e.pointerCount > 1 || gesture?.isInProgress == true) { multi = true; return@setOnTouchListener true }
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // multi is reset here, so each new touch starts a fresh gesture.
                    downX = e.rawX; downY = e.rawY; startX = l.x; startY = l.y; moved = false; multi = false
                }
                MotionEvent.ACTION_MOVE -> if (!multi) {
                    val dx = e.rawX - downX; val dy = e.rawY - downY
                    // Movement begins only after the system touch slop is exceeded, so a small
                    // wobble during a tap does not drag.
                    if (!moved && (Math.abs(dx) > touch || Math.abs(dy) > touch)) moved = true
                    if (moved) {
                        // Uses raw screen deltas from the start position; for example, start x 500
                        // plus dx 120 gives x 620, clamped so the view stays within the screen
                        // width.
                        if (!fixedX) l.x = (startX + dx).toInt().coerceIn(0, maxOf(0, sw - v.width))
                        l.y = (startY + dy).toInt().coerceIn(0, maxOf(0, sh - v.height))
                        try { wm.updateViewLayout(v, l) } catch (e: Exception) {}
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // A finished drag saves the position. A touch that never left the slop counts
                    // as a tap unless a pinch happened during it.
                    if (moved) saved()
                    else if (!multi) { if (onTap != null) onTap() else v.performClick() }
                }
            }
            // Returning true consumes every event, so the window receives the whole gesture
            // sequence.
            true
        }
    }

    fun hide() {
        // Repeated calls are ignored. shown is cleared first so that pending tick, rotate and
        // camera callbacks see it and stop.
        if (!shown) return
        shown = false
        ui.removeCallbacks(tick); ui.removeCallbacks(rotate)
        try { preview?.let { provider?.unbind(it) } } catch (e: Exception) {}
        preview = null
        // Moving the registry to DESTROYED also makes CameraX release any use cases still bound to
        // this owner.
        reg.currentState = Lifecycle.State.DESTROYED
        // removeViewImmediate detaches each window synchronously. Null entries are windows that
        // were never added, and removal failures are ignored.
        listOf(camBox, ctl, ban).forEach { vv ->
            if (vv != null) try { wm.removeViewImmediate(vv) } catch (e: Exception) {}
        }
        camBox = null; ctl = null; ban = null
    }
}
