/*
 * Draws a tournament scoreboard overlay onto a Canvas on every frame: a header strip with a title
 * and date, one or two board plaques stacked above a ticker band, and a scrolling ticker. All
 * sizes are written for a 1080-pixel-wide layout and multiplied by u = width / 1080. Callers
 * publish a new immutable S through the volatile field s, and draw reads it once per frame. A
 * board switch is expressed by setting prev to the old board, cur to the new one and at to the
 * switch time; draw then fades and slides both plaques for 450 ms. Every helper mutates the shared
 * fillPaint and textPaint, so concurrent draw calls would interfere through them.
 */
package com.pridenix.ltzapis

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.text.TextPaint
import android.text.TextUtils

/**
 * Turnirnoe tabloe poverh kadra: shapka s datoj, odna ili dve plashki doski
 * (plavnyj crossfade pri smene) i begushchaya stroka ticker vnizu.
 */
class TourneyOverlay {

    /**
     * These paints are shared and mutated by every helper, so each drawing step sets its own font,
     * color and style first, and code that switches alignment to RIGHT or CENTER sets it back to
     * LEFT afterwards.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The elvis operator falls back to DEFAULT_BOLD if create yields null.
     */
    private val ND: Typeface =
        Typeface.create("sans-serif-black", Typeface.NORMAL) ?: Typeface.DEFAULT_BOLD
    private val HD: Typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) // ~700
    /**
     * This is the time origin for the ticker scroll, so the scroll offset is zero when the overlay
     * is constructed.
     */
    private val tick0 = SystemClock.elapsedRealtime()

    /** Sostoyanie plashek i dannye (chitaetsya v kadre). */
    class S(
        val data: TData? = null,
        val cur: String = "",      // aktivnaya plashka
        val prev: String = "",     // uhodyashaya plashka (crossfade)
        val at: Long = 0L,         // moment smeny aktivnoj plashki (elapsedRealtime)
        val date: String = "",
    )

    /**
     * Volatile makes a replacement written by another thread visible to the rendering thread;
     * replace the whole S object rather than building one frame from parts of two states.
     */
    @Volatile var s: S = S()
    /**
     * This is a Float so that the elapsed milliseconds divided by it give a fraction directly.
     */
    private val TRANSITION_MS = 450f

    // ==== primitivy ====

    private fun roundRect(c: Canvas, l: Float, t: Float, w: Float, h: Float, r: Float, p: Paint) {
        c.drawRoundRect(RectF(l, t, l + w, t + h), r, r, p)
    }

    /**
     * Later measureText, ellipsize and wrap calls use whatever font was set last, so call this
     * before measuring.
     */
    private fun font(tf: Typeface, size: Float) { textPaint.typeface = tf; textPaint.textSize = size }

    /**
     * Ellipsizes a copy of textPaint so the current font and size decide where the cut falls; text
     * that already fits is returned as it is.
     */
    private fun fitText(t: String, maxW: Float): String =
        TextUtils.ellipsize(t, TextPaint(textPaint), maxW, TextUtils.TruncateAt.END).toString()

    /**
     * Returns the baseline that centers text vertically on cy, because ascent is negative; for
     * example, ascent -40 and descent 10 give a baseline of cy + 15.
     */
    private fun cyText(cy: Float): Float = cy - (textPaint.descent() + textPaint.ascent()) / 2

    /** Perenos po slovam v ne bolee maxL strok (poslednyuyu obrezaem s mnogotochiem). */
    private fun wrap(t: String, maxW: Float, maxL: Int): List<String> {
        // Filtering drops the empty first element that split produces for leading whitespace.
        val words = t.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val lines = mutableListOf<String>()
        var cur = ""
        for (w in words) {
            val trial = if (cur.isEmpty()) w else "$cur $w"
            // A single word wider than maxW is still placed alone on a line when cur is empty, so
            // a kept line can exceed maxW; only the last kept line is ellipsized.
            if (textPaint.measureText(trial) > maxW && cur.isNotEmpty()) {
                lines += cur; cur = w
            } else cur = trial
        }
        if (cur.isNotEmpty()) lines += cur
        // For example, 4 wrapped lines with maxL 2 keep the first two, and the second gets "…" and
        // is then fitted to maxW; maxL must be at least 1 whenever the text yields a line.
        return if (lines.size > maxL) lines.take(maxL).toMutableList().also {
            it[maxL - 1] = fitText(it[maxL - 1] + "…", maxW)
        } else lines
    }

    // ==== sborka kadra ====

    fun draw(c: Canvas, w: Int, h: Int) {
        // Reading the snapshot once keeps the whole frame consistent while s is replaced.
        val sn = s
        val d = sn.data
        // At a width of 720, u = 0.667, so a 30-unit pad becomes 20 px.
        val u = w / 1080f
        val now = SystemClock.elapsedRealtime()

        header(c, w, u, d, sn.date)

        // crossfade dvuh plashek (easeOutCubic)
        val t = ((now - sn.at) / TRANSITION_MS).coerceIn(0f, 1f)
        // This is easeOutCubic: at t = 0.5 the ease is 1 - 0.125 = 0.875; t is clamped, so at = 0
        // yields t = 1 and no fade.
        val ease = 1f - (1f - t).let { it * it * it }

        val tk = tkRect(w, h, u)
        // After 450 ms prev is ignored even if it is still set, and only cur is drawn, fully
        // opaque and unshifted.
        val crossfade = sn.prev.isNotEmpty() && t < 1f
        // The outgoing plaque fades out while sliding down up to 30u, and the incoming one rises
        // from 30u below; at t = 0.5 they have alpha 0.125 at dy 26.25u and alpha 0.875 at dy
        // 3.75u.
        if (crossfade) plaque(c, w, u, tk, d, sn.prev, 1f - ease, 30f * u * ease)
        if (sn.cur.isNotEmpty()) plaque(
            c, w, u, tk, d, sn.cur,
            if (crossfade) ease else 1f,
            if (crossfade) 30f * u * (1f - ease) else 0f,
        )
        // The ticker is drawn last, so it sits above the plaques.
        ticker(c, u, tk, d, now)
    }

    /** Pryamougolnik zony ticker (vnizu, s otstupami po krayam). */
    internal fun tkRect(w: Int, h: Int, u: Float): RectF {
        // The band is 78u tall and inset 30u at the sides, and its bottom margin comes from
        // TourneyLogic.tkBottom(h); plaques are positioned relative to this rect.
        val m = 78 * u; val pad = 30 * u
        val top = h - m - TourneyLogic.tkBottom(h)
        return RectF(pad, top, w - pad, top + m)
    }

    // ==== shapka: temnaya plashka, levaya polosa, zagolovok + data ====

    private fun header(c: Canvas, w: Int, u: Float, d: TData?, date: String) {
        val s = d?.settings ?: TourneyLogic.DEF
        val pad = 30 * u; val top = 40 * u; val hh = 84 * u
        val title = (s["header"] ?: "").uppercase()
        // The separator is always added, even when the date is empty.
        val dateTxt = " · $date"

        font(ND, 54 * u); val wTitle = textPaint.measureText(title)
        font(HD, 44 * u); val wDate = textPaint.measureText(dateTxt)
        val gap = 60 * u
        val maxAll = w - 2 * pad - gap
        // Example at u = 1: maxAll = 1080 - 60 - 60 = 960, and a 200-wide date leaves aw = 760, so
        // a 900-wide title is cut to headW = 760.
        val aw = maxAll - wDate            // byudzhet shiriny zagolovka, data derzhit svoyu shirinu
        val headW = minOf(wTitle, aw)
        val totalW = headW + wDate + gap

        fillPaint.color = 0xB8020617.toInt()
        // The dark background is sized to the content, not to the full width.
        roundRect(c, pad, top, totalW, hh, 14 * u, fillPaint)
        fillPaint.color = 0xFFF59E0B.toInt()
        roundRect(c, pad, top, 12 * u, hh, 4 * u, fillPaint)

        // The font is set again because measuring the date switched it to HD.
        font(ND, 54 * u); textPaint.color = Color.WHITE; textPaint.textAlign = Paint.Align.LEFT
        val title2 = fitText(title, aw)
        c.drawText(title2, pad + 34 * u, cyText(top + hh / 2f), textPaint)
        font(HD, 44 * u); textPaint.color = 0xFFFDE047.toInt()
        // The date starts at headW after the title, so it sits right after the possibly truncated
        // title; the 2u shift lowers it slightly.
        c.drawText(dateTxt, pad + 34 * u + headW, cyText(top + hh / 2f + 2 * u), textPaint)
    }

    // ==== odna plashka doski ====

    private fun plaque(
        c: Canvas, w: Int, u: Float, tk: RectF,
        d: TData?, b: String, alpha: Float, dy: Float,
    ) {
        val s = d?.settings ?: TourneyLogic.DEF
        // An unknown board key gives empty rows, which leads to the "нет данных" branch below.
        val rows = d?.boards?.get(b)?.rows ?: emptyList()
        val updRaw = d?.boards?.get(b)?.updated ?: ""

        val rowH = 92 * u; val baseSize = 54 * u; val pad = 22 * u
        val titleH = 70 * u; val colHeadH = 36 * u
        val pl = tk.left; val pw = tk.width(); val cw = pw - 2 * pad

        // podzagolovok (0..2 stroki, perenos po slovam)
        val subRaw = TourneyLogic.sub(b, s)
        font(HD, 32 * u)
        // The font is set before wrap because wrap measures with the current textPaint; the same
        // HD 32u font draws these lines at the bottom.
        val subLines = if (subRaw.isNotBlank()) wrap(subRaw, cw - 30 * u, 2) else emptyList()
        // Two lines give 2·40u + 16u = 96u.
        val subH = if (subLines.isEmpty()) 0f else subLines.size * 40 * u + 16 * u
        // shapka boya: taymer i tsel' s progressom (0 — ne pokazyvaem)
        val hd = d?.heads?.get(b)
        // The timer uses the wall clock, while the animation timing uses elapsedRealtime.
        val timer = TourneyHead.timer(b, hd, System.currentTimeMillis())
        font(HD, 30 * u)
        val goalLines = TourneyHead.goal(hd).let { if (it.isNotEmpty()) wrap(it, cw, 2) else emptyList() }
        val prog = if (goalLines.isNotEmpty()) TourneyHead.progress(hd) else null
        // Example: a timer, two goal lines and a progress bar give 50 + 80 + 20 + 8 = 158u.
        val headH = if (timer.isEmpty() && goalLines.isEmpty()) 0f
            else (if (timer.isNotEmpty()) 50 * u else 0f) + (goalLines.size * 40 * u) +
                 (if (prog != null) 20 * u else 0f) + 8 * u
        // Five rows are always reserved, even with fewer rows, so the plaque height does not jump.
        val rowsH = 5 * rowH + colHeadH + headH
        // vysota plashki: zagolovok, shapka boya, 5 strok tablicy i podzagolovok
        val boxH = pad + titleH + rowsH + (if (subH > 0) subH + 10 * u else 0f) + pad
        // The plaque grows upward from 14u above the ticker.
        val boxTop = tk.top - 14 * u - boxH

        // The layer applies alpha to the whole plaque at once; its bounds add dy because they are
        // given before the translate, and restore at the end of this method pops both the layer
        // and the translate.
        c.saveLayerAlpha(RectF(0f, boxTop - 40 * u + dy, w.toFloat(), tk.top + dy), (255 * alpha).toInt().coerceIn(0, 255))
        c.translate(0f, dy)

        // fon, ramka i verhnyaya polosa
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = 0xED09132D.toInt()
        roundRect(c, pl, boxTop, pw, boxH, 18 * u, fillPaint)
        fillPaint.style = Paint.Style.STROKE
        fillPaint.strokeWidth = 2 * u
        fillPaint.color = 0x409A43B8
        roundRect(c, pl, boxTop, pw, boxH, 18 * u, fillPaint)
        fillPaint.style = Paint.Style.FILL
        // Clipping to the rounded box makes the top stripe follow the rounded corners, and restore
        // removes the clip.
        c.save()
        val clip = Path().apply {
            addRoundRect(RectF(pl, boxTop, pl + pw, boxTop + boxH), 18 * u, 18 * u, Path.Direction.CW)
        }
        c.clipPath(clip)
        fillPaint.color = 0xFFF59E0B.toInt()
        c.drawRect(pl, boxTop, pl + pw, boxTop + 7 * u, fillPaint)
        c.restore()

        // --- shapka plashki: nazvanie sleva, vremya obnovleniya sprava ---
        val tx = pl + pad; val ty = boxTop + pad
        val updLabel = TourneyLogic.updTime(updRaw).let { if (it.isNotEmpty()) "обн. $it МСК" else "" }
        font(HD, 26 * u); val wUpd = textPaint.measureText(updLabel)
        font(ND, 48 * u); textPaint.color = Color.WHITE; textPaint.textAlign = Paint.Align.LEFT
        // The title width budget leaves room for the update label plus 20u.
        val title3 = fitText("🏆 " + TourneyLogic.title(b, s), cw - wUpd - 20 * u)
        c.drawText(title3, tx, cyText(ty + titleH / 2f), textPaint)
        font(HD, 26 * u); textPaint.color = 0xFF94A3B8.toInt(); textPaint.textAlign = Paint.Align.RIGHT
        c.drawText(updLabel, tx + cw, cyText(ty + titleH / 2f), textPaint)
        textPaint.textAlign = Paint.Align.LEFT

        // --- taymer, tsel' i polosa progressa ---
        if (headH > 0f) {
            var gy = ty + titleH
            if (timer.isNotEmpty()) {
                font(ND, 38 * u); textPaint.color = Color.WHITE
                c.drawText(fitText(timer, cw), tx, cyText(gy + 50 * u / 2f), textPaint)
                gy += 50 * u
            }
            font(HD, 30 * u); textPaint.color = 0xFFFDE047.toInt()
            for (ln in goalLines) {
                c.drawText(ln, tx, cyText(gy + 40 * u / 2f), textPaint); gy += 40 * u
            }
            if (prog != null) {
                val bh = 10 * u
                fillPaint.color = 0x24FFFFFF
                roundRect(c, tx, gy + 5 * u, cw, bh, bh / 2f, fillPaint)
                fillPaint.color = 0xFFF59E0B.toInt()
                // maxOf keeps a bh-wide rounded cap visible even at zero progress.
                roundRect(c, tx, gy + 5 * u, maxOf(bh, cw * prog), bh, bh / 2f, fillPaint)
            }
        }
        val top = ty + titleH + headH
        val cols = TourneyLogic.cols(b)

        // Tablica top-5: shrift umen'shaetsya, poka vse kolonki ne vlezut v cw.
        if (rows.isNotEmpty()) {
            val top5 = rows.take(5)
            var size = baseSize
            var widths = FloatArray(0); var nickW = 0f; var prizeW = 0f; var total = 0f; var fitGap = 0f; var nickMin = 0f
            // There are at most six passes, and each shrinks size by cw/total but by no more than
            // 20%; for example, total 1200 with cw 996 gives a factor of 0.83, so 54 becomes 44.8.
            for (pass in 0 until 6) {                              // avto-fit: zhmem poka vsya tablica ne vlezet v cw
                val gap = size * 0.55f
                nickMin = size * 1.45f
                font(ND, size)
                // The nick column fits the widest nick but is capped at 7.5 × size; longer nicks
                // are ellipsized when drawn.
                nickW = minOf(top5.maxOf { textPaint.measureText(it.nick.ifBlank { "—" }) }, 7.5f * size)
                widths = FloatArray(cols.size) { i ->
                    font(ND, size); val v = top5.maxOf { textPaint.measureText(cols[i].value(it)) }
                    // A column must fit both its widest value at full size and its header at half
                    // size.
                    font(HD, size * 0.5f); maxOf(v, textPaint.measureText(cols[i].head))
                }
                font(ND, size)
                val prizeMax = top5.maxOf { textPaint.measureText(TourneyLogic.prize(b, it, s)) }
                val subMax = run { font(HD, size * 0.4f); top5.maxOf { textPaint.measureText(TourneyLogic.prizeSub(b, it, s)) } }
                prizeW = maxOf(prizeMax, subMax)
                font(HD, size * 0.5f); prizeW = maxOf(prizeW, textPaint.measureText("ПРИЗ СЕЙЧАС"))
                fitGap = gap
                // The full width is the place column, the nick column, each column with its
                // leading gap, then a gap and the prize column.
                total = nickMin + nickW + widths.sumOf { (it + gap).toDouble() }.toFloat() + gap + prizeW
                if (total <= cw) break
                size *= maxOf(0.80f, cw / total)                   // ne bolee chem na 20% za prohod
            }
            val medalCol = intArrayOf(0xFFFBBF24.toInt(), 0xFFE5E7EB.toInt(), 0xFFD97706.toInt())   // zoloto/seryj/bronza
            // The place number occupies nickMin = 1.45 × size to the left of the nick.
            val nickX0 = tx + nickMin                          // sleva ot nika — kolonka mesta
            // zagolovki kolonok (chisla vyravneny vpravo)
            font(HD, size * 0.5f); textPaint.color = 0xFF7F8FB0.toInt()
            var cx = nickX0
            c.drawText("НИК", cx, cyText(top + colHeadH / 2f), textPaint)
            cx += nickW; textPaint.textAlign = Paint.Align.RIGHT
            // cx advances to each column's right edge because headers and values are
            // right-aligned.
            for (i in cols.indices) { cx += fitGap + widths[i]; c.drawText(cols[i].head, cx, cyText(top + colHeadH / 2f), textPaint) }
            c.drawText("ПРИЗ СЕЙЧАС", cx + fitGap + prizeW, cyText(top + colHeadH / 2f), textPaint)
            textPaint.textAlign = Paint.Align.LEFT

            for ((ri, rr) in top5.withIndex()) {
                val ry = top + colHeadH + ri * rowH; val mid = ry + rowH / 2f
                if (ri % 2 == 0) {                              // zebra: fon chetnyh strok
                    fillPaint.color = 0x0DFFFFFF
                    // Zebra shading covers rows 0, 2 and 4 across the fitted table width, widened
                    // by 8u on each side.
                    roundRect(c, tx - 8 * u, ry + 2 * u, total + 16 * u, rowH - 4 * u, 8 * u, fillPaint)
                }
                // nomer mesta, top-3 v kruzhke
                font(ND, size * 0.82f)
                if (ri < 3) {
                    fillPaint.color = medalCol[ri]
                    // The medal circle and the number share a center at 42% of the place column.
                    c.drawCircle(tx + nickMin * 0.42f, mid, size * 0.60f, fillPaint)
                    textPaint.color = 0xFF1D1300.toInt()
                } else textPaint.color = 0xFF94A3B8.toInt()
                textPaint.textAlign = Paint.Align.CENTER
                c.drawText(rr.place?.toString() ?: "", tx + nickMin * 0.42f, cyText(mid), textPaint)
                textPaint.textAlign = Paint.Align.LEFT
                // nik
                font(if (ri < 3) ND else HD, size); textPaint.color = Color.WHITE
                // Top-3 nicks use the heavier ND font, and the others use HD.
                c.drawText(fitText(rr.nick.ifBlank { "—" }, nickW), nickX0, cyText(mid), textPaint)
                // pokazateli: vyravneny vpravo
                font(ND, size); textPaint.textAlign = Paint.Align.RIGHT
                var ccx = nickX0 + nickW
                for (i in cols.indices) { ccx += fitGap + widths[i]; textPaint.color = cols[i].color(rr); c.drawText(cols[i].value(rr), ccx, cyText(mid), textPaint) }
                // priz: «—» serym, inache zolotom; pod nim prizeSub
                val prize = TourneyLogic.prize(b, rr, s); val sub = TourneyLogic.prizeSub(b, rr, s)
                val ccx2 = ccx + fitGap + prizeW
                // A prize of "—" is drawn dimmed.
                textPaint.color = if (prize == "—") 0xFF64748B.toInt() else 0xFFFBBF24.toInt()
                // When a subline exists, the prize moves up by 0.2 × size and the subline sits 0.5
                // × size below mid.
                c.drawText(prize, ccx2, cyText(if (sub.isEmpty()) mid else mid - size * 0.20f), textPaint)
                if (sub.isNotEmpty()) {
                    font(HD, size * 0.4f); textPaint.color = 0xFFCBD5E1.toInt()
                    c.drawText(sub, ccx2, cyText(mid + size * 0.50f), textPaint)
                }
                textPaint.textAlign = Paint.Align.LEFT
            }
        } else {
            font(ND, baseSize * 0.9f); textPaint.color = 0xFFCBD5E1.toInt(); textPaint.textAlign = Paint.Align.CENTER
            // The placeholder is centered in the space reserved for the five rows.
            c.drawText("нет данных", pl + pw / 2f, cyText(top + colHeadH + rowH * 5 / 2f), textPaint)
            textPaint.textAlign = Paint.Align.LEFT
        }

        if (subH > 0) {
            // The subtitle box is anchored to the bottom of the plaque, inside the padding.
            val ry = boxTop + boxH - pad - subH
            fillPaint.color = 0x29F59E0B
            roundRect(c, tx - 8 * u, ry, cw + 16 * u, subH, 10 * u, fillPaint)
            fillPaint.color = 0xFFF59E0B.toInt()
            roundRect(c, tx - 8 * u, ry, 7 * u, subH, 3 * u, fillPaint)
            font(HD, 32 * u); textPaint.color = 0xFFFDE047.toInt()
            subLines.forEachIndexed { i, ln ->
                c.drawText(ln, tx + 16 * u, cyText(ry + 8 * u + 40 * u / 2f + i * 40 * u), textPaint)
            }
        }
        c.restore()
    }

    // ==== ticker: brand-blok i begushchaya stroka ====

    private fun ticker(c: Canvas, u: Float, tk: RectF, d: TData?, now: Long) {
        val s = d?.settings ?: TourneyLogic.DEF
        val h = tk.height(); val ty = tk.top; val tl = tk.left; val tw = tk.width()
        fillPaint.color = 0xE6020617.toInt()
        roundRect(c, tl, ty, tw, h, 14 * u, fillPaint)

        // oranzhevyj brand-blok sleva
        val brand = s["brand"] ?: ""
        // brandW stays 0 when the brand is blank, so the scrolling text starts 10u from the left
        // edge.
        var brandW = 0f
        if (brand.isNotBlank()) {
            val bt = "● " + brand.uppercase()
            font(ND, 28 * u); brandW = textPaint.measureText(bt) + 44 * u
            fillPaint.color = 0xFFF59E0B.toInt()
            roundRect(c, tl, ty, brandW, h, 14 * u, fillPaint)
            textPaint.color = 0xFF1D1300.toInt()
            c.drawText(bt, tl + 22 * u, cyText(ty + h / 2f), textPaint)
        }
        // Returning here is safe for canvas state because the clip is saved only after this check.
        val text = s["ticker"] ?: ""; if (text.isBlank()) return
        // The clip keeps the scrolling text from drawing over the brand block or the right edge.
        c.save(); c.clipRect(tl + brandW + 10 * u, ty, tl + tw - 10 * u, ty + h) // ne lezet na brand
        font(HD, 34 * u); textPaint.color = Color.WHITE
        val sep = "      •      "
        val seg = text + sep
        // Clamping the step to at least 1 keeps the modulo and the loop step above zero.
        val step = textPaint.measureText(seg).coerceAtLeast(1f)
        val speed = 110f * u
        // The offset is (seconds × speed) % step; with u = 1, after 10 s that is 1100 % 800 = 300
        // when step is 800, and because copies repeat every step the wrap is seamless.
        var x = (tl + brandW + 10 * u) - ((now - tick0) / 1000f) * speed % step
        // Copies are drawn one after another until they pass the right edge.
        while (x < tl + tw) {
            c.drawText(seg, x, cyText(ty + h / 2f), textPaint)
            x += step
        }
        c.restore()
    }
}
