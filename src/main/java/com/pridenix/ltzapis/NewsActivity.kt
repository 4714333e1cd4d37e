package com.pridenix.ltzapis

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ComponentActivity
import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Ref

private const val WPM_MIN = 60
private const val FONT_MIN = 14

/** Подпись ползунка темпа: слов в минуту (60..260, как зажимает NewsLogic.autoMs). */
fun showPickerWt(label: TextView, bar: SeekBar) { label.text = "Темп: ${WPM_MIN + bar.progress} слов/мин" }

/** Подпись ползунка размера текста суфлёра под кадром. */
fun showPickerFt(label: TextView, bar: SeekBar) { label.text = "Суфлёр: ${FONT_MIN + bar.progress} sp" }

/** Новостная студия: выпуск поверх фронтальной камеры, по шагам выбранных сюжетов. */
class NewsActivity : ComponentActivity() {
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var repo: NewsRepo
    internal val news = NewsOverlay()
    private var ep: NewsEpisode? = null
    private val prefs by lazy { getSharedPreferences("ltz_news", MODE_PRIVATE) }
    private lateinit var status: TextView
    private lateinit var prompter: Prompter
    private lateinit var frontView: PreviewView
    private lateinit var stage: View
    private var steps: List<NewsLogic.Step> = emptyList()
    private var stepIdx = -1
    private val next = Runnable { step(stepIdx + 1) }
    private val tick = object : Runnable { override fun run() { stage.invalidate(); ui.postDelayed(this, 33) } }

    // Выбор в диалоге; хранится между запусками.
    private var pick: Set<Int>
        get() = prefs.getString("pick", null)?.split(',')?.mapNotNull { it.toIntOrNull() }?.toSet()
            ?: NewsLogic.defaultPick(ep?.items?.size ?: 0)
        set(v) = prefs.edit().putString("pick", v.joinToString(",")).apply()
    private val byPoints get() = prefs.getBoolean("by_points", true)
    private val wpm get() = prefs.getInt("wpm", NewsLogic.DEF_WPM)
    private val fontSp get() = prefs.getFloat("font", 22f)
    private val showSubs get() = prefs.getBoolean("subs", true)
    private val noCam get() = prefs.getBoolean("no_cam", false)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        repo = NewsRepo(this)
        frontView = PreviewView(this)
        stage = object : View(this) { override fun onDraw(c: Canvas) = news.draw(c, width, height) }
        val hero = NewsHeroFrame(this).apply {
            addView(frontView, FrameLayout.LayoutParams(-1, -1))
            addView(stage, FrameLayout.LayoutParams(-1, -1))
        }
        status = TextView(this).apply { setTextColor(0xFFFDE68A.toInt()); textSize = 13f; setPadding(16, 4, 16, 4) }
        prompter = Prompter(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF0B0E11.toInt())
            addView(pillRow(
                pill("🎬 Выпуск", 0xFF2563EB.toInt()) { showPicker() },
                pill("⏹", 0xFFDC2626.toInt()) { stop() },
            ))
            addView(status)
            addView(FrameLayout(context).apply { addView(hero, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER)) },
                LinearLayout.LayoutParams(-1, 0, 1f))
            addView(prompter, LinearLayout.LayoutParams(-1, (110 * resources.displayMetrics.density).toInt()))
        })
        ep = repo.cached()
        showEpisode()
        Thread {
            val (fresh, msg) = repo.fetch()
            ui.post { if (fresh != null) { ep = fresh; showEpisode() } else say(msg) }
        }.start()
        if (checkSelfPermission(android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED) startCamera()
    }

    override fun onResume() { super.onResume(); ui.post(tick) }
    override fun onPause() { ui.removeCallbacks(tick); super.onPause() }
    override fun onDestroy() { ui.removeCallbacks(next); super.onDestroy() }

    private fun say(msg: String) { status.text = msg; Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }

    private fun showEpisode() {
        val e = ep
        status.text = if (e == null) "Выпуска пока нет" else "📰 Выпуск ${e.date} · ${e.items.size} сюжетов"
    }

    private fun startCamera() {
        val f = ProcessCameraProvider.getInstance(this)
        f.addListener({
            val p = f.get()
            p.unbindAll()
            val pre = Preview.Builder().build().also { it.setSurfaceProvider(frontView.surfaceProvider) }
            p.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, pre)
        }, ContextCompat.getMainExecutor(this))
    }

    // ── выбор сюжетов ──
    private fun showPicker() {
        val e = ep ?: return say("Выпуска пока нет")
        val ref = Ref.ObjectRef<Set<Int>>().apply { element = pick.filter { it < e.items.size }.toSet() }
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 16, 40, 0) }
        e.items.forEachIndexed { i, it ->
            box.addView(CheckBox(this).apply {
                text = "${it.icon} ${it.title} · ~${NewsLogic.estSeconds(it, wpm)} с"
                isChecked = i in ref.element
                setOnCheckedChangeListener { v, on ->
                    val sel = NewsLogic.toggle(ref.element, i)
                    if ((i in sel) != on) { v.isChecked = i in sel; Toast.makeText(context, "Не больше ${NewsLogic.MAX_PICK} сюжетов", Toast.LENGTH_SHORT).show() }
                    ref.element = sel
                }
            })
        }
        val group = RadioGroup(this)
        val byTheses = RadioButton(this).apply { id = View.generateViewId(); text = "По тезисам" }
        val byText = RadioButton(this).apply { id = View.generateViewId(); text = "По тексту" }
        group.addView(byTheses); group.addView(byText)
        group.check(if (byPoints) byTheses.id else byText.id)
        val wtLabel = TextView(this); val wtBar = SeekBar(this).apply { max = 260 - WPM_MIN; progress = wpm - WPM_MIN }
        val ftLabel = TextView(this); val ftBar = SeekBar(this).apply { max = 40 - FONT_MIN; progress = fontSp.toInt() - FONT_MIN }
        wtBar.setOnSeekBarChangeListener(PickerWtListener(wtLabel, wtBar)); showPickerWt(wtLabel, wtBar)
        ftBar.setOnSeekBarChangeListener(PickerFtListener(ftLabel, ftBar)); showPickerFt(ftLabel, ftBar)
        val subs = CheckBox(this).apply { text = "Субтитры"; isChecked = showSubs }
        val cam = CheckBox(this).apply { text = "Без камеры (крупные слайды)"; isChecked = noCam }
        for (v in listOf(group, wtLabel, wtBar, ftLabel, ftBar, subs, cam)) box.addView(v)
        AlertDialog.Builder(this).setTitle("🎬 Сюжеты выпуска ${e.date}").setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton("▶️ Начать", PickerClickListener(this, group, byTheses, wtBar, ftBar, subs, cam, ref))
            .setNegativeButton("Отмена", null).show()
    }

    fun onPickerClick(group: RadioGroup, button: RadioButton, wtBar: SeekBar, ftBar: SeekBar, subs: CheckBox, cam: CheckBox,
                      ref: Ref.ObjectRef<*>, dlg: DialogInterface, which: Int) {
        @Suppress("UNCHECKED_CAST") val sel = ref.element as Set<Int>
        prefs.edit().putBoolean("by_points", group.checkedRadioButtonId == button.id)
            .putInt("wpm", WPM_MIN + wtBar.progress).putFloat("font", (FONT_MIN + ftBar.progress).toFloat())
            .putBoolean("subs", subs.isChecked).putBoolean("no_cam", cam.isChecked).apply()
        pick = sel
        if (sel.isEmpty()) return say("Не выбрано ни одного сюжета")
        play()
    }

    // ── проигрывание ──
    private fun play() {
        val e = ep ?: return
        ui.removeCallbacks(next)
        steps = if (byPoints) NewsLogic.planPoints(e.items, pick) else NewsLogic.plan(e.items, pick)
        stepIdx = -1
        step(0)
    }

    private fun step(i: Int) {
        val e = ep ?: return
        val st = steps.getOrNull(i) ?: return stop()
        val item = e.items[st.item]
        val pts = NewsLogic.points(item)
        val text = if (byPoints) pts[st.chunk] else NewsLogic.chunks(item.script)[st.chunk]
        val now = SystemClock.elapsedRealtime()
        val newItem = stepIdx < 0 || steps[stepIdx].item != st.item
        stepIdx = i
        val order = pick.sorted()
        news.s = NewsOverlay.S(item = item, pos = order.indexOf(st.item), count = order.size, chunk = text,
            hl = NewsLogic.highlights(text, item.keywords), bullets = NewsLogic.bulletsShown(st.chunk, st.total, item.bullets.size),
            chunkAt = now, itemAt = if (newItem) now else news.s.itemAt, date = e.date, showSubs = showSubs, points = pts,
            cur = if (byPoints) st.chunk else NewsLogic.bulletsShown(st.chunk, st.total, pts.size) - 1,
            insert = NewsLogic.insertOn(st), noCam = noCam)
        if (newItem) prompter.setup(item.script, prompterSpeed(), fontSp)
        ui.postDelayed(next, NewsLogic.autoMs(text, wpm))
    }

    // Скорость суфлёра (dp/с = 8 + speed·1.2) под темп: ~5 слов в строке высотой 1.3 размера шрифта.
    private fun prompterSpeed() = ((wpm / 60f / 5f * fontSp * 1.3f - 8f) / 1.2f).toInt().coerceAtLeast(0)

    private fun stop() {
        ui.removeCallbacks(next)
        steps = emptyList(); stepIdx = -1
        news.s = NewsOverlay.S()
    }
}
