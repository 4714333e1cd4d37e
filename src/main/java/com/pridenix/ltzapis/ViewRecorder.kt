/*
 * Copies a rectangle of the Activity's window into a Surface at about 30 frames per second. start
 * launches a dedicated HandlerThread whose looper runs a self-rescheduling frame loop. Each frame
 * snapshots area, asks PixelCopy to fill a reused bitmap, and the callback draws that bitmap
 * letterboxed onto the surface before scheduling the next frame. stop clears running, waits
 * briefly for the looper, then quits the thread. area may be reassigned from any thread between
 * frames.
 */
package com.pridenix.ltzapis

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.PixelCopy
import android.view.Surface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Записывает область окна Activity в Surface.
 *  • Кадр берём PixelCopy'ом из области area окна (~30 кадров/с).
 *  • Рисуем напрямую в hardware canvas переданного Surface.
 *  • fit с контейном: область любого размера вписывается по центру в outW×outH (по умолчанию 1080×1920).
 */
class ViewRecorder(private val act: Activity) {
    /**
     * This flag is checked at the start of every frame and in the PixelCopy callback. Clearing it
     * ends the loop after at most one more callback.
     */
    @Volatile private var running = false
    /** Область захвата в координатах окна. */
    @Volatile var area: Rect = Rect()
    private var surface: Surface? = null
    private var outW = 1080
    private var outH = 1920
    private var th: HandlerThread? = null
    private var h: Handler? = null
    /**
     * The bitmap is reused across frames and reallocated only when the fitted destination size
     * changes.
     */
    private var bmp: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * Counts only frames actually posted to the surface. start resets it to zero.
     */
    var frames = 0
        private set

    companion object {
        /** float[l,t,r,b] целевого прямоугольника: вписать src(srcW×srcH) в dst(dstW×dstH) с
         *  сохранением пропорций, по центру (letterbox). Фолбэк (0,0,dstW,dstH) при нулевом src. */
        fun fit(srcW: Int, srcH: Int, dstW: Int, dstH: Int): FloatArray {
            if (srcW <= 0 || srcH <= 0) return floatArrayOf(0f, 0f, dstW.toFloat(), dstH.toFloat())
            // A 540×960 area into 1080×1920 gives s = 2 and fills the surface. A 1000×1000 area
            // gives s = 1.08, which makes a 1080×1080 image whose top edge sits at 420.
            val s = minOf(dstW.toFloat() / srcW, dstH.toFloat() / srcH)
            val w = srcW * s; val ht = srcH * s
            return floatArrayOf((dstW - w) / 2f, (dstH - ht) / 2f, (dstW + w) / 2f, (dstH + ht) / 2f)
        }
    }

    fun start(s: Surface, w: Int, ht: Int) {
        surface = s; outW = w; outH = ht
        frames = 0; running = true
        th = HandlerThread("ltz-viewrec").also { it.start() }
        h = Handler(th!!.looper)
        h?.post { frame() }
    }

    fun stop() {
        running = false
        val t = th ?: return
        val done = CountDownLatch(1)
        // The latch fires once the looper reaches this task, which comes after any work already
        // queued. The wait is capped at 1.5 s.
        h?.post { done.countDown() }
        try { done.await(1500, TimeUnit.MILLISECONDS) } catch (_: Exception) {}
        t.quitSafely(); th = null; h = null; surface = null
    }

    private fun frame() {
        if (!running) return
        val t0 = SystemClock.elapsedRealtime()
        // Takes a snapshot of area so the whole frame uses one rectangle.
        val r = Rect(area)
        val hd = h ?: return
        // Areas narrower or shorter than 8 px are polled again after 50 ms, without copying.
        if (r.width() < 8 || r.height() < 8) { hd.postDelayed({ frame() }, 50); return }
        val dr = fit(r.width(), r.height(), outW, outH)
        val dst = RectF(dr[0], dr[1], dr[2], dr[3])
        // The bitmap has the fitted size, so PixelCopy does the scaling and drawBitmap only
        // positions the result. Each side is at least 2 px.
        val bw = dst.width().toInt().coerceAtLeast(2)
        val bh = dst.height().toInt().coerceAtLeast(2)
        var b = bmp
        if (b == null || b.width != bw || b.height != bh) {
            b = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
            bmp?.recycle(); bmp = b
        }
        val bb = b
        try {
            PixelCopy.request(act.window, r, bb, { res ->
                if (running && res == PixelCopy.SUCCESS) draw(bb, dst)
                // The 33 ms budget is reduced by the time spent since t0. A frame that took 20 ms
                // waits 13 ms, and one that overran waits 1 ms.
                val waitMs = (33 - (SystemClock.elapsedRealtime() - t0)).coerceAtLeast(1)
                // This uses h, which stop sets to null, so no further frame is posted after stop.
                h?.postDelayed({ frame() }, waitMs)
            }, hd)
        } catch (e: Exception) {
            Log.w("LTZapis", "pixelcopy", e)
            // A request that throws is retried after 100 ms instead of ending the loop.
            hd.postDelayed({ frame() }, 100)
        }
    }

    private fun draw(b: Bitmap, dst: RectF) {
        val s = surface ?: return
        try {
            val c = s.lockHardwareCanvas()
            // Black fills the letterbox bars around dst.
            c.drawColor(Color.BLACK)
            c.drawBitmap(b, null, dst, paint)
            s.unlockCanvasAndPost(c)
            frames++
        } catch (e: Exception) { Log.w("LTZapis", "viewrec draw", e) }
    }
}
