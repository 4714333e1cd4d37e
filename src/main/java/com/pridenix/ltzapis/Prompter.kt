/*
 * Shows a TextView on a rounded dark backing and scrolls it upward on every display frame through
 * a self-reposting Choreographer callback. setup resets the text, speed and position. Taps and
 * pause change the shared paused flag that the frame callback reads.
 */
package com.pridenix.ltzapis

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Choreographer
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

// Плавающий текст-суфлёр: строки с тенью прокручиваются вверх на
// полупрозрачной подложке. Тап — пауза/продолжить.
class Prompter(ctx: Context) : FrameLayout(ctx) {
    private val tv = TextView(ctx).apply {
        setTextColor(Color.WHITE)
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER_HORIZONTAL
        setShadowLayer(6f, 0f, 0f, Color.BLACK)
    }
    private var speed = 30
    private var paused = false
    private var offset = 0f
    private var lastNs = 0L

    private val d = resources.displayMetrics.density

    init {
        background = GradientDrawable().apply {
            cornerRadius = 16 * d
            setColor(0x73000000)     // полупрозрачная тёмная подложка
        }
        clipChildren = true
        clipToPadding = true
        setPadding((12 * d).toInt(), (8 * d).toInt(), (12 * d).toInt(), (8 * d).toInt())
        addView(tv, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    // fontSp — размер шрифта в sp.
    fun setup(text: String, speed: Int, fontSp: Float) {
        tv.text = text.ifBlank { "Вставьте текст в настройках суфлёра (кнопка 📜)." }
        tv.textSize = fontSp
        this.speed = speed
        offset = 0f
        paused = false
        lastNs = 0L
        // The start position uses the layout's height at call time, putting the text 60% of the
        // way down.
        tv.translationY = height * 0.6f
    }

    fun pause(p: Boolean) { paused = p }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Choreographer.getInstance().postFrameCallback(frame)
    }

    private val frame = object : Choreographer.FrameCallback {
        override fun doFrame(now: Long) {
            // Returning here without reposting ends the frame loop once the view is detached, and
            // onAttachedToWindow starts it again.
            if (!isAttachedToWindow) return
            if (visibility == VISIBLE && !paused) {
                // A zero lastNs marks the first frame after setup or a pause, and that frame only
                // records the time so the text does not jump.
                if (lastNs != 0L) {
                    val dt = (now - lastNs) / 1_000_000_000f
                    // Speed is in dp per second, so speed 30 gives 8 + 36 = 44 dp/s, multiplied by
                    // density to get pixels.
                    tv.translationY -= (8f + speed * 1.2f) * d * dt
                    // Once the text's bottom passes above the top, the text restarts just below
                    // the visible area.
                    if (tv.translationY < -tv.height) tv.translationY = height.toFloat()
                }
                lastNs = now
            } else {
                lastNs = 0L
            }
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    override fun performClick(): Boolean { super.performClick(); return true }

    // Касание всегда поглощается слоем; ACTION_UP переключает паузу прямо здесь.
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Toggling only on ACTION_UP makes one tap equal one toggle, and performClick keeps click
        // handling for accessibility in step.
        if (e.actionMasked == MotionEvent.ACTION_UP) {
            paused = !paused
            performClick()
        }
        return true
    }
}
