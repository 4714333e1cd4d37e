/*
 * Renders one transparent overlay frame into a reusable bitmap sized w×h, meant to be composited
 * over video. Each draw clears the canvas, optionally paints a top-right watermark, and, when
 * overlays are on, paints a bottom two-line panel with a disclaimer under it. Above the panel it
 * paints either a QR card or an animated gradient capsule, chosen by the current time. setVideo
 * only publishes a config; draw adopts it by reference and converts it once into colour-resolved
 * Banner objects through the companion helpers. Every step shares one Paint whose style, alpha,
 * shader, alignment and size carry over, so each step resets what it relies on.
 */
package com.pridenix.ltzapis

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin

/**
 * Рисует оверлей поверх видео программно (Android Canvas):
 *  • водяной знак в правом верхнем углу
 *  • нижняя панель с двумя строками и дисклеймером под ней
 *  • всплывающий баннер акции (выезд + покачивание + блик + 👆) или карточка с QR-кодом
 */
class OverlayPainter(val w: Int, val h: Int) {

    /**
     * Colours are already resolved to ARGB ints by toBanners, so draw does no parsing per frame; a
     * non-blank qr sends draw down the QR card path.
     */
    data class Banner(
        val t: String,
        val s: String,
        val c1: Int,
        val c2: Int,
        val fg: Int,   // цвет текста: из конфига или autoFg(c1)
        val qr: String = "", // если не пусто — показываем QR вместо баннера
    )

    /**
     * The same bitmap instance is returned for every frame; draw overwrites its pixels in place.
     */
    val bitmap: Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(bitmap)
    /**
     * All sizes are authored for a 720 px wide frame; for example, w=1080 gives 1.5, so 27f*scale
     * becomes a 40.5 px font.
     */
    private val scale = w / 720f            // масштаб относительно ширины 720
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

    // volatile: задаётся через setVideo, читается в draw — возможно из разных потоков
    @Volatile private var src: VideoCfg? = null

    // конфиг и баннеры, по которым сейчас идёт отрисовка
    private var currentCfg = VideoCfg()
    /**
     * Built from a default VideoCfg so draw has a banner list even if setVideo is never called.
     */
    private var currentBanners: List<Banner> = toBanners(currentCfg)

    /**
     * Only stores the reference. draw rebuilds banners on its next overlay frame only when the
     * reference differs, so mutating the same object in place is not picked up.
     */
    fun setVideo(v: VideoCfg) { src = v }

    /** easeOutCubic */
    private fun ease(t: Float): Float {
        // Maps 0..1 onto 0..1, fast at the start and slow at the end; t=0.5 gives 1-0.125=0.875.
        // Input is not clamped, and callers pass 0..1.
        return 1f - (1f - t).toDouble().pow(3.0).toFloat()
    }

    /** Подогнать размер шрифта — чтоб текст влез в maxW. */
    private fun fit(text: String, maxW: Float, start: Float) {
        paint.textSize = start
        val w = paint.measureText(text)
        // Only shrinks, never enlarges, using the fact that width scales linearly with size: start
        // 30, measured 400, maxW 300 gives 22.5. The size stays in paint for the next draw call.
        if (w > maxW) paint.textSize = start * maxW / w
    }

    /** Нарисовать текст, вертикально центрированный относительно cy. */
    private fun centerText(text: String, cx: Float, cy: Float) {
        val fm = paint.fontMetrics
        // ascent is negative and descent positive, so half their sum is the offset from the
        // baseline to the glyph box middle; ascent -28 and descent 8 give baseline cy+10.
        val baseline = cy - (fm.ascent + fm.descent) / 2f
        canvas.drawText(text, cx, baseline, paint)
    }

    // кэш битматрицы QR — пересчитываем только при смене ссылки
    private var qrUrl = ""; private var qrMat: BitMatrix? = null
    private fun qrMatrix(url: String): BitMatrix? {
        // The cache is keyed by the url string. A failed encode also caches null for that url, so
        // it is not retried every frame.
        if (url != qrUrl) {
            qrUrl = url
            qrMat = try {
                // With width and height 0 and margin 0, the matrix comes out at its minimum size,
                // which drawQr treats as the module count n.
                QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0,
                    mapOf(EncodeHintType.MARGIN to 0,
                          EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M))
            } catch (_: Exception) { null }
        }
        return qrMat
    }

    /**
     * Карточка с QR-кодом и подписью справа.
     * @param nowMs  время внутри показа баннера
     * @param dur    длительность показа QR
     * @param stripTop Y верхнего края нижней панели (карточка встаёт над ней)
     */
    private fun drawQr(b: Banner, m: BitMatrix,
                       nowMs: Float, dur: Float, stripTop: Float) {
        val n = m.width
        val maxW = w * 0.30f
        // n+8 reserves a 4-module quiet zone on each side. For w=720 and n=25: 216/33=6.54,
        // floored to 6, so qr=198. The 2 px floor can push large codes past 30% of the width.
        val cell = floor(maxW / (n + 8).toFloat()).toFloat().coerceAtLeast(2f)
        val qr = (n + 8) * cell
        val pad = 12f * scale
        val cardW = w - 60f * scale
        val cardH = qr + 2f * pad
        val cardX = 30f * scale
        // The card's bottom sits 30*scale above stripTop.
        val cardY = stripTop - cardH - 30f * scale

        // fade in/out: первые 400ms, потом полно, последние 350ms — гасит
        val fadeIn  = if (nowMs < 400f) (nowMs / 400f) else 1f
        val fadeOut = if (nowMs > dur - 350f) ((dur - nowMs) / 350f).coerceAtLeast(0f) else 1f
        // In the first 400 ms alpha follows fadeIn, otherwise fadeOut; with dur 5000 and nowMs
        // 4825, (175/350)*255 gives 127.
        val alpha = ((if (nowMs < 400f) fadeIn else fadeOut) * 255).toInt()

        // rounded card
        val rect = RectF(cardX, cardY, cardX + cardW, cardY + cardH)
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = b.c1
        // Setting color also resets alpha, so alpha is reassigned after every color change. Here
        // the halo is 6*scale larger than the card, at 45% of the current alpha.
        paint.alpha = (alpha * 0.45f).toInt()
        canvas.drawRoundRect(RectF(rect.left - 6f*scale, rect.top - 6f*scale,
            rect.right + 6f*scale, rect.bottom + 6f*scale), 30f*scale, 30f*scale, paint)
        paint.color = Color.WHITE
        paint.alpha = alpha
        canvas.drawRoundRect(rect, 24f*scale, 24f*scale, paint)

        // QR-точки: подряд идущие модули строки рисуются одним прямоугольником
        val ox = cardX + pad; val oy = cardY + pad
        paint.color = Color.BLACK
        paint.alpha = alpha
        // The inner while advances x past a run of dark modules, so one rect covers columns
        // run..x-1. The +4 offsets skip the quiet zone.
        for (y in 0 until n) {
            var x = 0
            while (x < n) {
                if (m.get(x, y)) {
                    val run = x; while (x < n && m.get(x, y)) x++
                    canvas.drawRect(ox + (4 + run) * cell, oy + (4 + y) * cell,
                        ox + (4 + x) * cell, oy + (5 + y) * cell, paint)
                } else x++
            }
        }

        // подпись справа: заголовок · подзаголовок · подсказка
        val tx = ox + qr + 14f * scale
        // The caption column runs from 14*scale right of the QR to 16*scale short of the card
        // edge.
        val tMaxW = (cardX + cardW) - tx - 16f * scale
        paint.textAlign = Paint.Align.LEFT
        paint.typeface = bold
        paint.color = 0xFF0B0E11.toInt()
        paint.alpha = alpha
        // Falls back to a fixed title when the banner's t is blank.
        val title = b.t.ifBlank { "Присоединяйся к нам" }
        fit(title, tMaxW, 34f*scale); canvas.drawText(title, tx, oy + qr/2f - 10f*scale, paint)
        if (b.s.isNotBlank()) {
            paint.color = b.c2
            paint.alpha = alpha
            fit(b.s, tMaxW, 30f*scale); canvas.drawText(b.s, tx, oy + qr/2f + 32f*scale, paint)
        }
        paint.color = 0xFF475569.toInt()
        paint.alpha = alpha
        val vibe = "📷 Наведи камеру на QR"
        fit(vibe, tMaxW, 20f*scale); canvas.drawText(vibe, tx, oy + qr/2f + 66f*scale, paint)
        // Leaves alignment centred, as draw uses for the panel.
        paint.textAlign = Paint.Align.CENTER
    }

    /**
     * now drives both the slot schedule through currentCfg.at and the continuous sine and sheen
     * timing. The watermark is drawn even when overlays is false.
     */
    fun draw(now: Long, overlays: Boolean, watermark: String? = null) {
        // CLEAR mode sets pixels fully transparent; drawing TRANSPARENT with the default
        // source-over mode would leave the previous frame visible.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)   // "чистый" холст с ПРОЗРАЧНЫМ фоном
        // Resets paint state that a previous frame may have left with a shader, stroke style or
        // reduced alpha.
        paint.typeface = bold; paint.shader = null; paint.style = Paint.Style.FILL; paint.alpha = 255

        // водяной знак в правом верхнем углу на полупрозрачной подложке
        if (!watermark.isNullOrBlank()) {
            // With RIGHT alignment, the drawText x is the text's right edge. Width is capped at
            // 62% of the frame.
            paint.textAlign = Paint.Align.RIGHT; fit(watermark, w * 0.62f, 19f * scale)
            val tw = paint.measureText(watermark); val fm = paint.fontMetrics
            val pw = 11f * scale; val ph = 7f * scale
            val right = w - 20f * scale; val top = 24f * scale
            paint.color = 0x59000000
            // The plate is the text width plus pw on each side, and the line height plus ph above
            // and below.
            canvas.drawRoundRect(RectF(right - tw - 2*pw, top, right, top + (fm.descent - fm.ascent) + 2*ph), 12f*scale, 12f*scale, paint)
            paint.color = 0xB3FFFFFF.toInt()
            paint.setShadowLayer(4f*scale, 0f, 0f, 0x80000000.toInt())
            // A baseline of top+ph-ascent puts the glyph top ph below the plate top.
            canvas.drawText(watermark, right - pw, top + ph - fm.ascent, paint)
            // Cleared so the shadow does not apply to later drawing.
            paint.clearShadowLayer()
        }

        if (!overlays) return

        // пересчитываем баннеры только если пришёл другой объект конфига
        val cur = src
        if (cur != null && cur !== currentCfg) {
            currentCfg = cur; currentBanners = toBanners(cur)
        }
        val s1 = currentCfg.strip1; val s2 = currentCfg.strip2; val disclaimer = currentCfg.disclaimer
        val banners = currentBanners

        // нижняя панель: две строки, под ней дисклеймер
        val panelH = 86f * scale
        // With h=1280 and scale 1, the panel spans 1168 to 1254, which leaves 26 px at the bottom.
        val panelTop = h.toFloat() - panelH - 26f * scale
        val panelBottom = panelTop + panelH
        val panelX = 22f * scale; val panelW = w.toFloat() - 44f * scale
        val panelRect = RectF(panelX, panelTop, panelX + panelW, panelBottom)

        paint.textAlign = Paint.Align.CENTER

        // The panel is skipped when both lines are blank, but the disclaimer is still placed
        // relative to panelBottom.
        if (s1.isNotBlank() || s2.isNotBlank()) {
            // тёмная подложка + тонкая обводка
            paint.color = 0xC70B0E11.toInt()
            canvas.drawRoundRect(panelRect, 18f*scale, 18f*scale, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f*scale
            paint.color = 0xBFF5B301.toInt()
            canvas.drawRoundRect(panelRect, 18f*scale, 18f*scale, paint)
            paint.style = Paint.Style.FILL

            // если только ОДНА строка — центрируем её ровно по панели
            val centerY = (s1.isBlank() || s2.isBlank())
            val textMaxW = panelW - 30f * scale   // поля: текст не липнет к краям

            if (s1.isNotBlank()) {
                val txt = "🌐 $s1"
                fit(txt, textMaxW, 27f * scale)
                paint.color = 0xFFFDE68A.toInt()
                val cy = if (centerY) panelTop + panelH / 2f else panelTop + 28f*scale
                centerText(txt, w/2f, cy)
            }
            if (s2.isNotBlank()) {
                val txt = "🤖 $s2"
                fit(txt, textMaxW, 24f * scale)
                paint.color = 0xFFE5E7EB.toInt()
                val cy = if (centerY) panelTop + panelH / 2f else panelTop + 58f*scale
                centerText(txt, w/2f, cy)
            }
        }
        if (disclaimer.isNotBlank()) {
            // The text uses a fixed 14*scale size and is not fitted, centred 13*scale below the
            // panel.
            paint.textSize = 14f*scale; paint.color = 0xBFCBD5E1.toInt()
            centerText(disclaimer, w/2f, panelBottom + 13f*scale)
        }

        if (banners.isEmpty()) return
        val (idx, nowMs0) = currentCfg.at(now)
        // at yields a slot index and the milliseconds into that slot. The index is clamped so a
        // stale or out-of-range index cannot throw.
        val idx2 = idx.coerceIn(0, banners.size - 1)
        val nowMs = nowMs0.toFloat()
        val dur = currentCfg.durMs(idx2).toFloat()
        val b = banners[idx2]
        val qrUrl = b.qr
        if (qrUrl.isNotBlank()) {
            val m = qrMatrix(qrUrl)
            if (m != null) {
                // After qdur nothing is drawn for the rest of the slot. The return keeps a QR
                // banner from ever falling through to the capsule; only a failed encode (null
                // matrix) does that.
                val qdur = dur - 600f     // QR показывается на 600 мс короче слота
                if (nowMs <= qdur) drawQr(b, m, nowMs, qdur, panelTop)
                return
            }
        }

        // With dur 6000, the capsule slides in over 0–550, holds until 4350, exits over 4350–4800
        // and stays hidden for 4800–6000.
        val popIn = 550f; val popEnd = dur - 1200f; val popExit = 450f
        if (nowMs > popEnd) return

        val x: Float
        val op: Float
        when {
            // It enters eased from x=-w to 0 and exits eased to x=+w while op falls linearly to 0.
            nowMs < popIn -> { val t = ease(nowMs / popIn); x = -w * (1 - t); op = t }
            nowMs > popEnd - popExit -> { val t = (nowMs - (popEnd - popExit)) / popExit; x = ease(t) * w; op = 1 - t }
            else -> { x = 0f; op = 1f }
        }

        // This gives a ±3% breathing scale with a period of 2π·180 ≈ 1131 ms.
        val floatY = sin(now / 180.0).toFloat() * 0.03f
        val scaleA = 1f + floatY
        val bw = w - 60f * scale; val bh = 150f * scale

        canvas.save()
        val baseX = 30f*scale + x
        val baseY = panelTop - bh - 34f*scale
        // translate, scale, translate pivots the scaling on the capsule centre. Later drawing uses
        // capsule-local coordinates from 0..bw and 0..bh.
        canvas.translate(baseX + bw/2f, baseY + bh/2f)          // pivot к центру капсулы
        canvas.scale(scaleA, scaleA)
        canvas.translate(-bw/2f, -bh/2f)

        val a = (op.coerceAtLeast(0f) * 255).toInt()
        val rect = RectF(0f, 0f, bw, bh)

        // свечение
        paint.color = b.c1; paint.alpha = (a * 0.35f).toInt()
        canvas.drawRoundRect(RectF(-8f*scale, -8f*scale, bw + 8f*scale, bh + 8f*scale), 32f*scale, 32f*scale, paint)

        // заливка
        paint.shader = LinearGradient(0f, 0f, bw, bh, b.c1, b.c2, Shader.TileMode.CLAMP)
        paint.alpha = a
        canvas.drawRoundRect(rect, 26f*scale, 26f*scale, paint)
        paint.shader = null
        // белая обводка
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f*scale
        paint.color = 0x8CFFFFFF.toInt(); paint.alpha = (a * 0.55f).toInt()
        canvas.drawRoundRect(rect, 26f*scale, 26f*scale, paint)
        paint.style = Paint.Style.FILL

        // БЛИК — полоса съезжает слева направо (clip по капсуле)
        val sweep = ((now % 1800) / 1800f) * (bw + 200f * scale) - 100f * scale
        // The nested save/restore confines the clip to the sheen only.
        canvas.save()
        val clip = Path().apply { addRoundRect(rect, 26f*scale, 26f*scale, Path.Direction.CW) }
        canvas.clipPath(clip)
        paint.shader = LinearGradient(sweep - 60f*scale, 0f, sweep + 60f*scale, 0f,
            intArrayOf(0x00FFFFFF, 0x47FFFFFF, 0x00FFFFFF), null, Shader.TileMode.CLAMP)
        paint.alpha = a
        canvas.drawRect(rect, paint)
        paint.shader = null
        canvas.restore()

        // текст: цвет fg посчитан заранее в toBanners
        paint.textAlign = Paint.Align.CENTER
        paint.color = b.fg; paint.alpha = a

        // The title is centred at y=52 and the subtitle at y=104 inside the 150-tall capsule, each
        // fitted to bw minus 40*scale.
        fit(b.t, bw - 40f*scale, 38f*scale); centerText(b.t, bw/2f, 52f*scale)
        fit(b.s, bw - 40f*scale, 25f*scale); paint.typeface = Typeface.DEFAULT_BOLD
        paint.alpha = (a * 0.92f).toInt(); centerText(b.s, bw/2f, 104f*scale)
        paint.alpha = a

        // 👆 с покачиванием
        paint.textSize = 36f*scale; paint.textAlign = Paint.Align.RIGHT
        // The finger bobs ±6*scale with a period of about 1257 ms.
        val pointY = bh - 20f*scale + sin(now / 200.0).toFloat() * 6f*scale
        canvas.drawText("👆", bw - 14f*scale, pointY + 12f*scale, paint)

        // This matches the save before the translate and scale, so the next frame starts
        // untransformed.
        canvas.restore()
    }

    companion object {
        const val WM = "OVERLAY-STUDIO.EXAMPLE"

        /** взять hex "#RRGGBB"/"#AARRGGBB" → Int, с фолбэком */
        fun parseColor(hex: String?, fallback: Int): Int = try {
            val c = (hex ?: "").trim().removePrefix("#")
            // Six digits are OR'd with opaque alpha. Eight digits are taken as is, and toInt keeps
            // the low 32 bits, so "#80FF0000" gives 0x80FF0000. Null, other lengths and bad hex
            // all return fallback.
            when (c.length) { 6 -> (0xFF000000 or c.toLong(16)).toInt(); 8 -> c.toLong(16).toInt(); else -> fallback }
        } catch (_: Exception) { fallback }

        fun darker(c: Int): Int {
            // Each channel is kept at 62% and the result is forced opaque; red 200 becomes 124.
            val f = 0.62f
            return Color.argb(255, (Color.red(c) * f).toInt(), (Color.green(c) * f).toInt(), (Color.blue(c) * f).toInt())
        }

        /** автоконтраст: если цвет СВЕТЛЫЙ (люм > 150) → тёмный текст, иначе белый */
        fun autoFg(c: Int): Int {
            // With these weights, (255,255,0) scores 225.9 and gets dark text, while (0,0,255)
            // scores 29 and gets white.
            val lum = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)
            return if (lum > 150) 0xFF0B0E11.toInt() else 0xFFFFFFFF.toInt()
        }

        /** Преобразовать VideoCfg в список Banner с разрешением контраста. */
        fun toBanners(v: VideoCfg): List<Banner> = v.banners.map { b ->
            val c1 = parseColor(b.color, 0xFF2EBD85.toInt())
            // A missing color2 defaults to a darker c1, so the gradient always has two tones. The
            // automatic fg is judged from c1 alone.
            val c2 = parseColor(b.color2, darker(c1))
            Banner(b.text, b.sub, c1, c2, parseColor(b.fg, autoFg(c1)), b.qr)
        }
    }
}
