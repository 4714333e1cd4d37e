package com.pridenix.ltzapis

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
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
import androidx.camera.core.ConcurrentCamera
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ComponentActivity
import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Ref

private const val WPM_MIN = 60
private const val FONT_MIN = 14

/** Подпись ползунка темпа: слов в минуту (60..260, как зажимает NewsLogic.autoMs). */
fun showPickerWpm(label: TextView, bar: SeekBar) { label.text = "Темп: ${WPM_MIN + bar.progress} слов/мин" }

/** Подпись ползунка размера текста суфлёра под кадром. */
fun showPickerFont(label: TextView, bar: SeekBar) { label.text = "Суфлёр: ${FONT_MIN + bar.progress} sp" }

/** Новостная студия: выпуск и турнирное табло поверх камеры (или двух), запись кадра. */
class NewsActivity : ComponentActivity() {
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var repo: NewsRepo
    internal val news = NewsOverlay()
    internal val tourney = TourneyOverlay()
    private var ep: NewsEpisode? = null
    private var newIds: Set<String> = emptySet()
    private var tdata: TData? = null
    private var boards: List<String> = emptyList()
    private val prefs by lazy { getSharedPreferences("ltz_news", MODE_PRIVATE) }
    private lateinit var status: TextView
    private lateinit var btnRefresh: TextView
    private lateinit var btnCam: TextView
    private lateinit var btnRec: TextView
    private lateinit var prompter: Prompter
    private lateinit var hero: NewsHeroFrame
    private lateinit var fullView: PreviewView
    private lateinit var pipView: PreviewView
    private lateinit var stage: View
    private lateinit var video: FrameVideo
    private var dual = false
    private var steps: List<NewsLogic.Step> = emptyList()
    private var stepIdx = -1
    private val next = Runnable { step(stepIdx + 1) }
    private val nextBoard = Runnable { switchBoard() }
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

    // Окно «вы в кадре»: центр и ширина в долях кадра (PipMath).
    private var pipX = 0f
    private var pipY = 0f
    private var pipSize = PipMath.DEF_SIZE
    private var pipReady = false

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        repo = NewsRepo(this)
        fullView = PreviewView(this)
        pipView = PreviewView(this).apply { visibility = View.GONE }
        stage = object : View(this) {
            override fun onDraw(c: Canvas) = if (boards.isNotEmpty()) tourney.draw(c, width, height) else news.draw(c, width, height)
        }
        hero = NewsHeroFrame(this).apply {
            addView(fullView, FrameLayout.LayoutParams(-1, -1))
            addView(pipView, FrameLayout.LayoutParams(0, 0))
            addView(stage, FrameLayout.LayoutParams(-1, -1))
            addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> placePip() }
            setOnTouchListener { _, e -> dragPip(e) }
        }
        video = FrameVideo(this, hero, "camera")
        status = TextView(this).apply { setTextColor(0xFFFDE68A.toInt()); textSize = 13f; setPadding(16, 4, 16, 4) }
        prompter = Prompter(this)
        btnRefresh = pill("🔄", 0xFF1F2937.toInt()) { refresh() }.apply { visibility = View.GONE }
        btnCam = pill("📷", 0xFF1F2937.toInt()) { setCam(TourneyLogic.nextCam(prefs.getInt("cam", TourneyLogic.CAM_FRONT), dual)) }
        btnRec = pill("⏺", 0xFFDC2626.toInt()) { toggleRec() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF0B0E11.toInt())
            addView(pillRow(
                pill("🎬 Выпуск", 0xFF2563EB.toInt()) { showPicker() },
                pill("⏹", 0xFF374151.toInt()) { stop() },
                btnRefresh, btnRec,
                pill("🏆", 0xFFB45309.toInt()) { toggleTourney() },
                btnCam,
                pill("⤢", 0xFF1F2937.toInt()) { resizePip() },
            ))
            addView(status)
            addView(FrameLayout(context).apply { addView(hero, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER)) },
                LinearLayout.LayoutParams(-1, 0, 1f))
            addView(prompter, LinearLayout.LayoutParams(-1, (110 * resources.displayMetrics.density).toInt()))
        })
        pipSize = prefs.getFloat("pip_size", PipMath.DEF_SIZE)
        ep = repo.cached()
        showEpisode()
        Thread {
            val (fresh, msg) = repo.fetch()
            ui.post { if (fresh != null) merge(fresh) else say(msg) }
        }.start()
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            val f = ProcessCameraProvider.getInstance(this)
            f.addListener({
                dual = f.get().availableConcurrentCameraInfos.isNotEmpty()
                setCam(prefs.getInt("cam", TourneyLogic.CAM_FRONT))
            }, ContextCompat.getMainExecutor(this))
        }
    }

    override fun onResume() { super.onResume(); ui.post(tick) }
    override fun onPause() { ui.removeCallbacks(tick); super.onPause() }
    override fun onDestroy() {
        if (video.running) video.stop()
        ui.removeCallbacks(next); ui.removeCallbacks(nextBoard); super.onDestroy()
    }

    private fun say(msg: String) { status.text = msg; Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }

    // ── выпуск: возраст, обновление ──
    private fun showEpisode() {
        val e = ep ?: return run { status.text = "Выпуска пока нет" }
        val age = NewsLogic.ageMin(e.generatedAt, System.currentTimeMillis())
        status.text = "📰 Выпуск ${e.date} · ${e.items.size} сюжетов" +
            (if (age != null) " · ${NewsLogic.hhmm(e.generatedAt)}, ${NewsLogic.ageText(age)}" else "")
        btnRefresh.visibility = if (age == null || age > NewsLogic.STALE_MIN) View.VISIBLE else View.GONE
    }

    // Свежий выпуск другого дня — новые сюжеты вперёд (и метка в выборе); того же дня — свежие тексты.
    private fun merge(fresh: NewsEpisode) {
        val old = ep
        if (old == null || old.date != fresh.date) {
            val (e, ids) = NewsLogic.newFirst(old, fresh)
            ep = e; newIds = ids
            if (old != null) prefs.edit().remove("pick").apply()
        } else ep = NewsLogic.refreshPrices(old, fresh).copy(generatedAt = fresh.generatedAt)
        showEpisode()
    }

    private fun refresh() {
        status.text = "🔄 Обновляю выпуск…"
        Thread {
            var (r, msg) = repo.refresh(true)
            var n = 0
            while (r?.second == true && n++ < 60) { Thread.sleep(2000); val x = repo.refresh(false); r = x.first; msg = x.second }
            val (fresh, m2) = if (r != null) repo.fetch() else null to msg
            ui.post { if (fresh != null) merge(fresh) else say(m2) }
        }.start()
    }

    // ── выбор сюжетов ──
    private fun showPicker() {
        val e = ep ?: return say("Выпуска пока нет")
        val ref = Ref.ObjectRef<Set<Int>>().apply { element = pick.filter { it < e.items.size }.toSet() }
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 16, 40, 0) }
        e.items.forEachIndexed { i, it ->
            box.addView(CheckBox(this).apply {
                text = (if (it.id in newIds) "🆕 " else "") + "${it.icon} ${it.title} · ~${NewsLogic.estSeconds(it, wpm)} с"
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
        val wpmLabel = TextView(this); val wpmBar = SeekBar(this).apply { max = 260 - WPM_MIN; progress = wpm - WPM_MIN }
        val fontLabel = TextView(this); val fontBar = SeekBar(this).apply { max = 40 - FONT_MIN; progress = fontSp.toInt() - FONT_MIN }
        wpmBar.setOnSeekBarChangeListener(PickerWpmListener(wpmLabel, wpmBar)); showPickerWpm(wpmLabel, wpmBar)
        fontBar.setOnSeekBarChangeListener(PickerFontListener(fontLabel, fontBar)); showPickerFont(fontLabel, fontBar)
        val subs = CheckBox(this).apply { text = "Субтитры"; isChecked = showSubs }
        val cam = CheckBox(this).apply { text = "Без камеры (крупные слайды)"; isChecked = noCam }
        for (v in listOf(group, wpmLabel, wpmBar, fontLabel, fontBar, subs, cam)) box.addView(v)
        AlertDialog.Builder(this).setTitle("🎬 Сюжеты выпуска ${e.date}").setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton("▶️ Начать", PickerClickListener(this, group, byTheses, wpmBar, fontBar, subs, cam, ref))
            .setNegativeButton("Отмена", null).show()
    }

    fun onPickerClick(group: RadioGroup, button: RadioButton, wpmBar: SeekBar, fontBar: SeekBar, subs: CheckBox, cam: CheckBox,
                      ref: Ref.ObjectRef<Set<Int>>, dlg: DialogInterface, which: Int) {
        val sel = ref.element
        prefs.edit().putBoolean("by_points", group.checkedRadioButtonId == button.id)
            .putInt("wpm", WPM_MIN + wpmBar.progress).putFloat("font", (FONT_MIN + fontBar.progress).toFloat())
            .putBoolean("subs", subs.isChecked).putBoolean("no_cam", cam.isChecked).apply()
        pick = sel
        if (sel.isEmpty()) return say("Не выбрано ни одного сюжета")
        play()
    }

    // ── проигрывание ──
    private fun play() {
        val e = ep ?: return
        ui.removeCallbacks(next)
        boards = emptyList(); ui.removeCallbacks(nextBoard)
        steps = if (byPoints) NewsLogic.planPoints(e.items, pick) else NewsLogic.plan(e.items, pick)
        stepIdx = -1
        val items = pick.sorted().mapNotNull { e.items.getOrNull(it) }
        // фото и графики сюжетов — в фоне (уже загруженные не повторяем), по мере загрузки слайды их показывают
        Thread {
            for (m in items.flatMap { NewsLogic.visuals(it) }) {
                if (if (m.kind == "chart") news.charts.containsKey(m.symbol) else news.photos.containsKey(m.src)) continue
                if (m.kind == "chart") repo.closes(m.symbol)?.let { news.charts[m.symbol] = it }
                else repo.photo(m.src)?.let { news.photos[m.src] = it }
            }
        }.start()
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

    // ── турнир ──
    private fun toggleTourney() {
        if (boards.isNotEmpty()) { boards = emptyList(); ui.removeCallbacks(nextBoard); return }
        Thread {
            val (d, msg) = repo.tourney()
            ui.post { if (d == null) say(msg) else pickBoards(d) }
        }.start()
    }

    private fun pickBoards(d: TData) {
        var sel = prefs.getStringSet("boards", null) ?: TourneyLogic.BOARDS.toSet()
        AlertDialog.Builder(this).setTitle("🏆 Таблицы турнира")
            .setMultiChoiceItems(TourneyLogic.BOARDS.map { "${TourneyLogic.LABELS[it]} · ${TourneyLogic.status(d, it)}" }.toTypedArray(),
                TourneyLogic.BOARDS.map { it in sel }.toBooleanArray()) { _, i, _ -> sel = TourneyLogic.toggle(sel, TourneyLogic.BOARDS[i]) }
            .setPositiveButton("▶️ Показать") { _, _ ->
                prefs.edit().putStringSet("boards", sel).apply()
                val list = TourneyLogic.ordered(sel)
                if (list.isEmpty()) return@setPositiveButton say("Не выбрано ни одной таблицы")
                stop(); tdata = d; boards = list
                tourney.s = TourneyOverlay.S(d, cur = list[0], date = TourneyLogic.todayMsk(System.currentTimeMillis()))
                ui.postDelayed(nextBoard, BOARD_MS)
            }.setNegativeButton("Отмена", null).show()
    }

    // Следующая таблица: уходящая — prev, момент смены — at, чтобы плашки сменились плавно.
    private fun switchBoard() {
        val cur = tourney.s.cur
        if (boards.size < 2) return
        val nxt = boards[(boards.indexOf(cur) + 1) % boards.size]
        tourney.s = TourneyOverlay.S(tdata, cur = nxt, prev = cur, at = SystemClock.elapsedRealtime(),
            date = TourneyLogic.todayMsk(System.currentTimeMillis()))
        ui.postDelayed(nextBoard, BOARD_MS)
    }

    // ── камеры и окно «вы в кадре» ──
    private fun setCam(saved: Int) {
        prefs.edit().putInt("cam", saved).apply()
        val mode = TourneyLogic.camFor(saved, dual)
        btnCam.text = "📷 ${TourneyLogic.CAM_SHORT[mode]}"
        val p = ProcessCameraProvider.getInstance(this).get()
        p.unbindAll()
        fun preview(v: PreviewView) = Preview.Builder().build().also { it.setSurfaceProvider(v.surfaceProvider) }
        pipView.visibility = if (mode == TourneyLogic.CAM_PIP) View.VISIBLE else View.GONE
        when (mode) {
            TourneyLogic.CAM_FRONT -> p.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview(fullView))
            TourneyLogic.CAM_BACK -> p.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview(fullView))
            else -> {
                p.bindToLifecycle(listOf(
                    ConcurrentCamera.SingleCameraConfig(CameraSelector.DEFAULT_BACK_CAMERA,
                        UseCaseGroup.Builder().addUseCase(preview(fullView)).build(), this),
                    ConcurrentCamera.SingleCameraConfig(CameraSelector.DEFAULT_FRONT_CAMERA,
                        UseCaseGroup.Builder().addUseCase(preview(pipView)).build(), this)))
                placePip()
            }
        }
    }

    // Место окна: сохранённое (не выше места по умолчанию) или по умолчанию — когда кадр уже размечен.
    private fun placePip() {
        val w = hero.width; val h = hero.height
        if (w == 0 || pipView.visibility != View.VISIBLE) return
        if (!pipReady) {
            val (x, y) = if (prefs.contains("pip_x")) TourneyLogic.pipLoaded(prefs.getFloat("pip_x", 0f), prefs.getFloat("pip_y", 0f), pipSize, w, h)
                else TourneyLogic.pipDefault(pipSize, w, h)
            pipX = x; pipY = y; pipReady = true
        }
        val pw = (pipSize * w).toInt()
        val ph = (PipMath.pipH(pipSize, TourneyLogic.PIP_CIRCLE, w, h) * h).toInt()
        pipView.layoutParams = FrameLayout.LayoutParams(pw, ph).apply {
            leftMargin = (pipX * w - pw / 2f).toInt(); topMargin = (pipY * h - ph / 2f).toInt() }
    }

    private fun savePip() { prefs.edit().putFloat("pip_x", pipX).putFloat("pip_y", pipY).putFloat("pip_size", pipSize).apply(); placePip() }

    private var dragging = false
    private fun dragPip(e: MotionEvent): Boolean {
        val w = hero.width; val h = hero.height
        if (pipView.visibility != View.VISIBLE || w == 0) return false
        val nx = e.x / w; val ny = e.y / h
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> dragging = PipMath.hit(nx, ny, pipX, pipY, pipSize, TourneyLogic.PIP_CIRCLE, w, h)
            MotionEvent.ACTION_MOVE -> if (dragging) {
                PipMath.clampPos(nx, ny, pipSize, TourneyLogic.PIP_CIRCLE, w, h).let { pipX = it.first; pipY = it.second }
                placePip()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                PipMath.snap(pipX, pipY, pipSize, TourneyLogic.PIP_CIRCLE, w, h).let { pipX = it.first; pipY = it.second }
                savePip()
                return true
            }
        }
        return dragging
    }

    private fun resizePip() {
        val w = hero.width; val h = hero.height
        if (pipView.visibility != View.VISIBLE || w == 0) return
        val n = PipMath.nextSize(pipSize)
        PipMath.resize(pipX, pipY, pipSize, n, TourneyLogic.PIP_CIRCLE, w, h).let { pipX = it.first; pipY = it.second }
        pipSize = n
        savePip()
    }

    // ── запись студии ──
    private fun toggleRec() {
        if (!video.running) {
            try { video.start(); btnRec.text = "⏹ Стоп" } catch (e: Exception) { say("Видео не записать: ${e.message}") }
            return
        }
        btnRec.text = "⏺"
        say(ReviewLogic.afterStopToast(video.stop() != null))
    }

    companion object { private const val BOARD_MS = 8000L }
}
