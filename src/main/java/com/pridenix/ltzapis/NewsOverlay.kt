/*
 * Renders one news frame onto a Canvas: a lower panel with a rubric pill, a date and position tag,
 * a title, a media window, the points read so far and a source line, plus subtitles and an
 * optional full-screen insert. All per-frame state comes from the immutable snapshot in s. The
 * photos and charts maps are only read here; media whose key is absent counts as not loaded and
 * gets a number or icon slide instead. draw reads s once, then calls drawSlide (which uses
 * drawMedia and drawChart) and drawSubs. The shared Paint p and TextPaint tp are changed by every
 * step, so each step resets what it altered and calls to draw should not overlap.
 */
package com.pridenix.ltzapis

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class NewsOverlay {

    /** Снимок состояния для отрисовки. */
    class S(
        val item: NewsItem? = null,
        val pos: Int = 0,
        val count: Int = 0,
        val chunk: String = "",
        val hl: List<IntRange> = emptyList(),
        val bullets: Int = 0,
        val chunkAt: Long = 0,
        val itemAt: Long = 0,
        val bulletAt: LongArray = LongArray(0),
        val date: String = "",
        val showSubs: Boolean = true,
        val points: List<String> = emptyList(),
        val cur: Int = 0,
        val insert: Boolean = false,
        val noCam: Boolean = false,
    )
    /**
     * The snapshot is replaced whole, never mutated, and draw copies it to a local so one frame
     * never mixes two snapshots.
     */
    @Volatile var s = S()
    /**
     * Keyed by media src; only a present key makes a photo drawable, and a missing one sends
     * drawSlide to its fallback.
     */
    val photos = ConcurrentHashMap<String, Bitmap>()
    /**
     * drawChart needs at least two values here and draws nothing otherwise.
     */
    val charts = ConcurrentHashMap<String, FloatArray>()   // ключ = символ → ряд цен
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val tp = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    /**
     * Centered, without extra font padding, ellipsized at the end once maxLines is reached; the
     * default leaves lines unlimited.
     */
    private fun layout(text: CharSequence, paint: TextPaint, w: Int, maxLines: Int = Int.MAX_VALUE) =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, w)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(0f, 1f).setIncludePad(false)
            .setMaxLines(maxLines).setEllipsize(android.text.TextUtils.TruncateAt.END).build()

    /**
     * With no item in the snapshot nothing is drawn, not even the background.
     */
    fun draw(c: Canvas, w: Int, h: Int) {
        val st = s
        val item = st.item ?: return
        val sw = w.toFloat(); val sh = h.toFloat()
        /**
         * On a 1080 px wide frame K is 1.5, so a 24f * K margin becomes 36 px.
         */
        val K = sw / 720f                     // размеры заданы для ширины 720
        val now = SystemClock.elapsedRealtime()

        /**
         * The panel starts at 52% of the height; on a 1280 px tall frame that is y = 665.6.
         */
        val headH = NewsLogic.CAM_FRAC * sh
        val accent = NewsLogic.parseColor(item.color, 0xFF3B82F6.toInt())

        // фон нижней панели и полоска акцентного цвета
        p.shader = LinearGradient(0f, headH, 0f, sh,
            0xFF0B1220.toInt(), 0xFF05080F.toInt(), Shader.TileMode.CLAMP)
        /**
         * The shader is cleared right away, or every later fill through p would reuse the
         * gradient.
         */
        c.drawRect(0f, headH, sw, sh, p); p.shader = null
        p.color = accent; c.drawRect(0f, headH, sw, headH + 5f * K, p)

        // хедер: пилюля рубрики и подпись с датой и номером новости
        tp.typeface = bold; tp.textSize = 22f * K; tp.color = Color.WHITE
        /**
         * The pill is the text width plus 28 * K wide, and the text starts 14 * K inside its left
         * edge.
         */
        val rub = "${item.icon} ${item.rubric}"; val rubW = tp.measureText(rub)
        p.color = accent
        c.drawRoundRect(RectF(24f * K, headH + 20f * K,
            24f * K + rubW + 28f * K, headH + 60f * K), 20f * K, 20f * K, p)
        tp.textAlign = Paint.Align.LEFT
        c.drawText(rub, 38f * K, headH + 48f * K, tp)

        tp.typeface = Typeface.DEFAULT; tp.textSize = 18f * K; tp.color = 0xFF94A3B8.toInt()
        tp.textAlign = Paint.Align.RIGHT
        /**
         * The position appears only with more than one item; pos is zero-based, so pos 0 of 3
         * reads 1/3.
         */
        val tag = "📰 Новости дня ${st.date}" +
            (if (st.count > 1) " · ${st.pos + 1}/${st.count}" else "")
        c.drawText(tag, sw - 24f * K, headH + 47f * K, tp); tp.textAlign = Paint.Align.LEFT

        // заголовок, не более двух строк
        tp.typeface = bold; tp.textSize = 31f * K; tp.color = Color.WHITE
        /**
         * Built directly instead of through layout(), so the title keeps the builder's default
         * alignment rather than centering; it is capped at two ellipsized lines.
         */
        val title = StaticLayout.Builder.obtain(item.title, 0, item.title.length, tp,
            (sw - 48f * K).toInt())
            .setMaxLines(2).setEllipsize(android.text.TextUtils.TruncateAt.END)
            .setIncludePad(false).build()
        c.save(); c.translate(24f * K, headH + 76f * K); title.draw(c); c.restore()

        /**
         * The media window is 222 * K tall and starts 160 * K below the panel top.
         */
        val camT = headH + 160f * K; val camB = camT + 222f * K
        val cam = RectF(24f * K, camT, sw - 24f * K, camB)
        // медиа, которое уже загружено и может быть показано
        val hasMedia: (NewsMedia) -> Boolean = { m ->
            if (m.kind == "chart") charts.containsKey(m.symbol) else photos.containsKey(m.src) }
        val pts = st.points; val cur = st.cur
        val point = if (cur in pts.indices) pts[cur] else ""
        /**
         * Clamped at zero so a chunkAt later than the clock cannot give negative fades or zoom.
         */
        val chunkAge = (now - st.chunkAt).coerceAtLeast(0)
        /**
         * thesisSlide is tried first, and slideFor is used only when it returns null.
         */
        val slide = NewsLogic.thesisSlide(item, st.cur, chunkAge, hasMedia)
            ?: NewsLogic.slideFor(item, st.cur, point, hasMedia)
        val prevPt = if (cur - 1 in pts.indices) pts[cur - 1] else ""
        /**
         * The slide of the previous point is the frame the new slide fades in over; the first
         * point has none.
         */
        var cross = if (cur > 0) (NewsLogic.thesisSlide(item, cur - 1, 0, hasMedia)
            ?: NewsLogic.slideFor(item, cur - 1, prevPt, hasMedia)) else null
        val tmedia = item.theses.getOrNull(st.cur)?.images
        // у тезиса несколько картинок — после 5 с они сменяются по кругу
        val camLoop = chunkAge >= NewsLogic.THESIS_IMG_MS && tmedia != null && tmedia.size > 1
        /**
         * persp goes from 0 to 1 over the first 280 ms of the chunk.
         */
        val persp = (chunkAge.toFloat() / 280f).coerceIn(0f, 1f)
        /**
         * In rotation the fade restarts every 5 s: at 5140 ms the phase is 140 / 280 = 0.5, and at
         * 7100 ms it is 1.
         */
        val phase = if (camLoop) ((chunkAge % NewsLogic.THESIS_IMG_MS).toFloat() / 280f).coerceIn(0f, 1f) else persp
        // при смене картинок прошлым кадром становится предыдущая картинка тезиса
        if (camLoop) cross = NewsLogic.thesisSlide(item, st.cur, chunkAge - NewsLogic.THESIS_IMG_MS, hasMedia)
        /**
         * The insert only runs during the first 2600 ms of a chunk.
         */
        val insOn = st.insert && chunkAge < NewsLogic.INSERT_MS
        // без камеры в окне показываем только число или иконку
        val slideMain = if (st.noCam) NewsLogic.Slide(if (NewsLogic.bigNumber(point) != null) "number" else "icon", null, NewsLogic.bigNumber(point)) else slide
        val slideCross = if (st.noCam) null else cross

        /**
         * Clipping to the rounded rect keeps photos and charts inside the corners; restore removes
         * the clip again.
         */
        c.save(); val clipRR = Path().also { pth -> pth.addRoundRect(cam, 18f * K, 18f * K, Path.Direction.CW) }
        c.clipPath(clipRR); p.color = 0xFF111827.toInt(); c.drawRect(cam, p)
        /**
         * The outgoing slide is drawn fully opaque underneath and skipped once the new slide
         * reaches full alpha.
         */
        if (slideCross != null && phase < 1f) drawSlide(c, slideCross, item, prevPt, cam, 1f, 255, K, accent)
        /**
         * A slow zoom over 8 s: at 4000 ms t is 0.5, which drawMedia turns into a scale of 1.04.
         */
        val zoom = (chunkAge / 8000f).coerceIn(0f, 1f)
        val mainA = (phase * 255f).toInt()
        drawSlide(c, slideMain, item, point, cam, zoom, mainA, K, accent)
        c.restore()

        // уже прочитанные пункты, не более четырёх последних; текущий въезжает слева
        var rowY = camB + 12f * K
        /**
         * Points up to and including cur are listed, capped at the list size; nothing is listed
         * while subtitles are hidden and cur is 0 or below.
         */
        val shown = if (!st.showSubs && st.cur <= 0) 0 else minOf(st.cur + 1, st.points.size)
        /**
         * Only the last four rows are drawn: with shown = 6 the indices run from 2 to 5.
         */
        for (i in maxOf(0, shown - 4) until shown) {
            val active = i == st.cur
            val a = if (active) persp else 1f
            // The active row slides in from 60 * K to the left while persp goes from 0 to 1,
            // fading in as it goes.
            val dx = (1 - a) * -60 * K
            val row = RectF(24f * K + dx, rowY, sw - 24f * K + dx, rowY + 38f * K)
            p.color = if (active) 0xFF1D4ED8.toInt() else 0xFF1E293B.toInt()
            // Alpha is set after color because setting the color also replaces the alpha.
            p.alpha = (235 * a).toInt()
            c.drawRoundRect(row, 12f * K, 12f * K, p)
            p.alpha = 255
            tp.typeface = bold
            tp.color = if (active) Color.WHITE else 0xFFCBD5E1.toInt()
            tp.alpha = (a * 255f).toInt()
            val fsz = 21f * K
            tp.textSize = fsz
            val text = "•  ${st.points[i]}"
            val tw = tp.measureText(text)
            // Text that is too wide shrinks in proportion: 600 px of room for a 750 px text scales
            // the size by 0.8.
            if (tw > row.width() - 28f * K) tp.textSize = fsz * (row.width() - 28f * K) / tw
            // Putting the baseline 0.36 of the text size below the row center roughly centers the
            // glyphs vertically.
            c.drawText(text, row.left + 14f * K, row.centerY() + tp.textSize * 0.36f, tp)
            tp.alpha = 255
            rowY += 44f * K
        }

        if (item.sourceName.isNotBlank()) {
            tp.typeface = Typeface.DEFAULT; tp.textSize = 15f * K; tp.color = 0xFF64748B.toInt()
            tp.textAlign = Paint.Align.CENTER
            c.drawText("Источник: ${item.sourceName}", sw / 2f, sh - 12f * K, tp)
            tp.textAlign = Paint.Align.LEFT
        }

        // без камеры верхняя часть экрана занята крупным слайдом
        if (st.noCam) {
            val top = RectF(0f, 0f, sw, headH)
            p.color = 0xFF05080F.toInt(); c.drawRect(top, p)
            c.save(); c.clipRect(top)
            if (cross != null && phase < 1f) drawSlide(c, cross, item, prevPt, top, 1f, 255, K, accent, big = true)
            drawSlide(c, slide, item, point, top, zoom, mainA, K, accent, big = true)
            c.restore()
        }
        /**
         * Subtitles sit with their bottom edge at the panel top, over the upper part of the frame.
         */
        if (st.showSubs && st.chunk.isNotBlank()) {
            drawSubs(c, st, w, headH, K, now)
        }

        // вставка: слайд на весь экран в первые 2.6 с чанка
        if (insOn && slide.kind != "icon") {
            // t goes from 0 to 1 across the insert and drives the slow zoom of its slide.
            val t = chunkAge / NewsLogic.INSERT_MS.toFloat()
            // Fades in over 250 ms and out over the last 300 ms: at 100 ms it is 0.4, at 2450 ms
            // it is 0.5, and in between it is 1.
            val insA = minOf(chunkAge / 250f, minOf((NewsLogic.INSERT_MS - chunkAge) / 300f, 1f)).coerceIn(0f, 1f)
            val full = RectF(0f, 0f, sw, sh)
            p.color = 0xFF05080F.toInt(); p.alpha = (255 * insA).toInt(); c.drawRect(full, p); p.alpha = 255
            drawSlide(c, slide, item, point, full, t, (255 * insA).toInt(), K, accent, big = true)
            // та же мысль титрами поверх вставки
            if (point.isNotBlank() && slide.kind != "number") {
                // A reduced snapshot holds only the point as its chunk, its highlights and the
                // chunk start, so drawSubs reuses its layout for the caption placed at 86% of the
                // height.
                val fade = S(item, chunk = point,
                    hl = NewsLogic.highlights(point, item.keywords), chunkAt = st.chunkAt)
                // The layer alpha fades the whole caption, including the gradient behind it,
                // together with the insert.
                c.saveLayerAlpha(full, (255 * insA).toInt()); drawSubs(c, fade, w, sh * 0.86f, K, now); c.restore()
            }
        }
    }

    /** Слайд: медиа (фото или график) с подписью, большое число с пояснением или иконка
     *  рубрики. [big] — крупный вариант на весь экран. */
    private fun drawSlide(c: Canvas, s: NewsLogic.Slide, item: NewsItem, point: String,
                          box: RectF, t: Float, a: Int, K: Float, accent: Int, big: Boolean = false) {
        // The same loaded test as hasMedia; a slide whose media is not loaded falls through to the
        // number or icon branch.
        val m = s.media
        if (m != null && (if (m.kind == "chart") charts.containsKey(m.symbol) else photos.containsKey(m.src))) {
            // Charts get 1.5 times larger text and margins in the big variant; photos are
            // unaffected.
            drawMedia(c, m, box, t, a, K * (if (big && m.kind == "chart") 1.5f else 1f))
            // Charts always get a credit line, with default text when theirs is blank; photos with
            // a blank credit get none.
            val credit = if (m.kind == "chart") m.credit.ifBlank { "График из Про-Терминала" } else m.credit
            if (credit.isNotBlank()) {
                val g = 40f * K
                // A 40 * K gradient along the bottom edge darkens the media so the credit stays
                // readable.
                p.shader = LinearGradient(0f, box.bottom - g, 0f, box.bottom,
                    0x00000000, 0xB3000000.toInt(), Shader.TileMode.CLAMP)
                p.alpha = a; c.drawRect(box.left, box.bottom - g, box.right, box.bottom, p)
                p.shader = null; p.alpha = 255
                tp.typeface = Typeface.DEFAULT; tp.textSize = 14f * K; tp.color = 0xD9FFFFFF.toInt()
                // Scales the credit's own partial alpha by the slide alpha: at a = 255 it stays at
                // 217.
                tp.alpha = a * 217 / 255
                c.drawText(android.text.TextUtils.ellipsize(credit, tp, box.width() - 24f * K,
                    android.text.TextUtils.TruncateAt.END).toString(),
                    box.left + 12f * K, box.bottom - 10f * K, tp)
                tp.alpha = 255
            }
        } else if (s.kind == "number" && s.number != null) {
            // The accent color's RGB is combined with a fixed alpha and fades into the dark panel
            // color across the box.
            p.shader = LinearGradient(box.left, box.top, box.right, box.bottom,
                (accent and 0xFFFFFF) or 0x66000000, 0xFF0B1220.toInt(), Shader.TileMode.CLAMP)
            p.alpha = a; c.drawRect(box, p); p.shader = null; p.alpha = 255
            val num = s.number
            // отрицательное число — красным
            val neg = num.startsWith("−") || num.startsWith("-")
            tp.typeface = bold; tp.textAlign = Paint.Align.CENTER
            tp.textSize = (if (big) 150f else 92f) * K
            val maxW = box.width() - 48f * K
            // A number wider than the box minus 48 * K is scaled down until it fits.
            val nw = tp.measureText(num); if (nw > maxW) tp.textSize *= maxW / nw
            tp.color = if (neg) 0xFFF6465D.toInt() else YELLOW; tp.alpha = a
            // пояснение: остаток фразы без самого числа
            val label = point.replace(num, " ").replace(Regex("\\s+"), " ")
                .replace(Regex("\\s*:\\s*([—–-])"), " $1").replace(Regex("\\s+([,:])"), "$1")
                .trim(' ', ':', ',', '—', '–', '-', '·')
            // With a label the number is raised 10 * K above center (20 * K when big) to make room
            // below; without one, its baseline is 0.35 of the text size below center, which
            // centers the digits.
            val baseY = box.centerY() + if (label.isNotBlank()) -10f * K * (if (big) 2f else 1f) else tp.textSize * 0.35f
            c.drawText(num, box.centerX(), baseY, tp)
            if (label.isNotBlank()) {
                tp.textAlign = Paint.Align.LEFT; tp.typeface = bold; tp.color = Color.WHITE; tp.alpha = a
                tp.textSize = (if (big) 40f else 24f) * K
                val cap = layout(label, tp, maxW.toInt(), 2)
                // The label starts 18 * K below the number's baseline (36 * K when big), is at
                // most two lines and is centered within maxW.
                c.save(); c.translate(box.centerX() - maxW / 2, baseY + 18f * K * (if (big) 2f else 1f)); cap.draw(c); c.restore()
            }
            tp.textAlign = Paint.Align.LEFT; tp.alpha = 255
        } else {
            // нет медиа и числа — иконка рубрики на тёмном фоне
            p.color = 0xFF111827.toInt(); p.alpha = a; c.drawRect(box, p); p.alpha = 255
            tp.typeface = bold; tp.textSize = (if (big) 120f else 64f) * K
            tp.textAlign = Paint.Align.CENTER; tp.color = Color.WHITE; tp.alpha = a
            c.drawText(item.icon, box.centerX(), box.centerY() + tp.textSize * 0.35f, tp)
            tp.textAlign = Paint.Align.LEFT; tp.alpha = 255
        }
    }

    /** Титры над нижней границей [camB]: обводка и заливка, ключевые слова жёлтым,
     *  при смене чанка масштаб растёт с 0.92 до 1.0 за 160 мс. */
    private fun drawSubs(c: Canvas, st: S, w: Int, camB: Float, K: Float, now: Long) {
        val sw = w.toFloat()
        val maxW = (sw - 56f * K).toInt()
        // New paints are made on each call, so subtitle sizes and strokes never leak into tp.
        val fill = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = bold; color = Color.WHITE }
        val stroke = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bold; color = Color.BLACK; style = Paint.Style.STROKE; strokeJoin = Paint.Join.ROUND }
        // уменьшаем шрифт, пока текст не уложится в 3 строки, но не мельче 30×K
        var ts = 48f * K
        do { fill.textSize = ts; val nl = layout(st.chunk, fill, maxW).lineCount
             if (nl <= 3 || ts <= 30f * K) break; ts -= 3f * K } while (true)
        // The outline is 16% of the font size wide, for example 7.68 px at 48 px.
        stroke.textSize = ts; stroke.strokeWidth = ts * 0.16f
        val ss = SpannableString(st.chunk)
        // Ranges that fall outside the chunk are skipped; IntRange is inclusive, so the span ends
        // at last + 1.
        for (r in st.hl) if (r.first >= 0 && r.last < st.chunk.length)
            ss.setSpan(ForegroundColorSpan(YELLOW), r.first, r.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val fl = layout(ss, fill, maxW, 4)
        // The outline layout uses the plain text, because a color span would also repaint the
        // black stroke.
        val sl = layout(st.chunk, stroke, maxW, 4)
        val th = fl.height.toFloat()
        // The bottom of the text sits 26 * K above camB, and the darkening gradient begins 60 * K
        // above the text.
        val ty = camB - 26f * K - th
        // затемняющий градиент под текстом
        val topG = ty - 60f * K
        p.shader = LinearGradient(0f, topG, 0f, camB, 0x00000000, 0x99000000.toInt(), Shader.TileMode.CLAMP)
        c.drawRect(0f, topG, sw, camB, p); p.shader = null
        // масштаб от центра текста при смене чанка
        val u = ((now - st.chunkAt) / 160f).coerceIn(0f, 1f)
        val s = 0.92f + 0.08f * u
        c.save()
        // Moves to the text center, scales, then moves back to the layout origin, so the text
        // grows around its own center.
        c.translate(sw / 2f, ty + th / 2f); c.scale(s, s); c.translate(-maxW / 2f, -th / 2f)
        // The stroke is drawn first so the fill covers the inner half of the outline.
        sl.draw(c)   // обводка
        fl.draw(c)   // заливка поверх
        c.restore()
    }

    /** Фото с заполнением кадра по центру и лёгким зумом по [t]; график рисует [drawChart]. */
    private fun drawMedia(c: Canvas, m: NewsMedia, box: RectF, t: Float, a: Int, K: Float) {
        if (m.kind == "chart") { drawChart(c, m, box, a, K); return }
        // A photo missing from the map draws nothing, leaving whatever background the caller drew.
        val bmp = photos[m.src] ?: return
            val zoom = 1f + 0.08f * t
            // Cover scaling: the larger ratio fills the box completely, so a 1000×1000 image in a
            // 672×333 box is scaled by 0.672 and overflows vertically unless the caller clips.
            val fs = maxOf(box.width() / bmp.width, box.height() / bmp.height) * zoom
            val dw = bmp.width * fs; val dh = bmp.height * fs
            val dst = RectF(box.centerX() - dw / 2f, box.centerY() - dh / 2f,
                            box.centerX() + dw / 2f, box.centerY() + dh / 2f)
            p.alpha = a
            c.drawBitmap(bmp, null, dst, p)
            p.alpha = 255
    }

    /**
     * Used for highlighted keywords and for non-negative big numbers.
     */
    private val YELLOW = 0xFFFDE047.toInt()

    /** График цены: линия с градиентной заливкой, символ, последняя цена и изменение за период. */
    private fun drawChart(c: Canvas, m: NewsMedia, box: RectF, a: Int, K: Float) {
        val closes = charts[m.symbol] ?: return
        // At least two closes are needed because x is divided by size - 1.
        if (closes.size < 2) return
        p.color = 0xFF0B0E11.toInt(); p.alpha = a; c.drawRect(box, p)
        // A flat series uses a span of 1 to avoid dividing by zero, which puts every point on the
        // bottom line.
        val lo = closes.min(); val hi = closes.max(); val span = if (hi - lo > 0) hi - lo else 1f
        val pad = 16f * K
        // 110 * K on the right stays free for the price and change text.
        val left = box.left + pad; val right = box.right - 110f * K   // справа место под цену и изменение
        val top = box.top + 44f * K; val bot = box.bottom - 46f * K
        // One color when the last close is at or above the first and another otherwise, shared by
        // the line, the fill and the change text.
        val color = if (closes.last() >= closes.first()) 0xFF2EBD85.toInt() else 0xFFF6465D.toInt()
        val line = Path()
        closes.forEachIndexed { i, v ->
            val x = left + (right - left) * i / (closes.size - 1)
            val y = bot - (bot - top) * (v - lo) / span
            if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
        }
        // The fill copies the line and closes it along the bottom edge of the plot area.
        val fill = Path(line); fill.lineTo(right, bot); fill.lineTo(left, bot); fill.close()
        p.style = Paint.Style.FILL
        p.shader = LinearGradient(0f, top, 0f, bot,
            (color and 0xFFFFFF) or 0x55000000, (color and 0xFFFFFF), Shader.TileMode.CLAMP)
        p.alpha = a; c.drawPath(fill, p); p.shader = null
        p.style = Paint.Style.STROKE; p.strokeWidth = 3.5f * K; p.color = color; p.alpha = a
        c.drawPath(line, p); p.style = Paint.Style.FILL
        // символ, последняя цена и изменение в процентах
        tp.typeface = bold; tp.textSize = 20f * K; tp.color = 0xFFFFFFFF.toInt(); tp.alpha = a
        // The USDT suffix is removed and then appended, so both BTCUSDT and BTC read BTC/USDT.
        c.drawText("${m.symbol.removeSuffix("USDT")}/USDT · 1Ч", box.left + pad, box.top + 30f * K, tp)
        // ch is the change from the first close to the last, in percent.
        val px1 = closes.last(); val ch = (px1 - closes.first()) / closes.first() * 100
        tp.textAlign = Paint.Align.RIGHT; tp.textSize = 24f * K
        c.drawText(fmt(px1), box.right - 14f * K, box.top + 32f * K, tp)
        tp.color = color; tp.alpha = a; tp.textSize = 18f * K
        // A sign plus the magnitude to one decimal: -2.34 becomes −2.3%.
        val ps = (if (ch >= 0) "+" else "−") + String.format(Locale.US, "%.1f%%", kotlin.math.abs(ch))

        // With 72 or more closes the period reads as three days, otherwise as the number of closes
        // in hours.
        c.drawText(ps + if (closes.size >= 72) " за 3 дня" else " за ${closes.size} ч",
            box.right - 14f * K, box.top + 58f * K, tp)
        tp.textAlign = Paint.Align.LEFT; tp.alpha = 255
    }

    /** Цена: от 1000 — целые с разделением разрядов, от 1 — два знака, меньше — пять. */
    private fun fmt(v: Float): String = if (v >= 1000f) {
            // At 1000 and above the value is rounded to a whole number with grouped digits, for
            // example 64250.7 becomes 64 251; 0.000123 falls in the five-decimal case and becomes
            // 0.00012.
            String.format(Locale("ru"), "%,.0f", v).replace(' ', ' ')
        }
        else if (v >= 1) String.format(Locale.US, "%.2f", v)
        else String.format(Locale.US, "%.5f", v)
}
