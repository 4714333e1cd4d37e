/*
 * Places a floating window in screen coordinates normalized to 0..1, with x and y as its center
 * and size as its width over the screen width. Every vertical value is derived through pipH from
 * w, h and circle, so callers must pass the same values to all helpers. No state is kept between
 * calls.
 */
package com.pridenix.ltzapis

import kotlin.math.abs

// Геометрия плавающего окна: жёсткий aspect, 4 угла с полем 4%, магнит
// в ближайший угол. Всё нормализовано 0..1 по размерам экрана.
object PipMath {
    const val ASPECT = 4f / 3f
    const val MARGIN = 0.04f
    const val EDGE = 0.012f
    const val MIN_SIZE = 0.16f
    const val MAX_SIZE = 0.45f
    const val DEF_SIZE = 0.28f
    const val SIZE_S = 0.22f
    const val SIZE_M = 0.30f
    const val SNAP_X = 0.22f
    const val SNAP_Y = 0.16f

    // Высота окна в долях высоты экрана: круг — квадрат, иначе ASPECT.
    fun pipH(size: Float, circle: Boolean, w: Int, h: Int): Float =
        if (circle) size * w.toFloat() / h else size * ASPECT * w.toFloat() / h

    fun clampSize(size: Float): Float = size.coerceIn(MIN_SIZE, MAX_SIZE)

    /**
     * Keeps the center far enough in that the window's sides stay EDGE inside the screen, so size
     * 0.28 allows x from 0.152 to 0.848.
     */
    fun clampX(x: Float, size: Float): Float {
        val half = size / 2f
        return x.coerceIn(half + EDGE, 1f - half - EDGE)
    }

    fun clampY(y: Float, size: Float, circle: Boolean, w: Int, h: Int): Float {
        val half = pipH(size, circle, w, h) / 2f
        return y.coerceIn(half + EDGE, 1f - half - EDGE)
    }

    fun clampPos(x: Float, y: Float, size: Float, circle: Boolean, w: Int, h: Int): Pair<Float, Float> =
        clampX(x, size) to clampY(y, size, circle, w, h)

    fun leftX(size: Float) = size / 2f + MARGIN
    fun rightX(size: Float) = 1f - MARGIN - size / 2f

    /**
     * MARGIN is scaled by w/h so the top and bottom gaps match the side gaps in pixels.
     */
    fun topY(size: Float, circle: Boolean, w: Int, h: Int) =
        MARGIN * w / h + pipH(size, circle, w, h) / 2f

    fun bottomY(size: Float, circle: Boolean, w: Int, h: Int) =
        1f - MARGIN * w / h - pipH(size, circle, w, h) / 2f

    // 0 ↖, 1 ↗, 2 ↙, 3 ↘
    fun corner(i: Int, size: Float, circle: Boolean, w: Int, h: Int): Pair<Float, Float> {
        val x = if (i % 2 == 0) leftX(size) else rightX(size)
        val y = if (i < 2) topY(size, circle, w, h) else bottomY(size, circle, w, h)
        return x to y
    }

    fun nearestCorner(x: Float, y: Float, size: Float, circle: Boolean, w: Int, h: Int): Int =
        (0..3).minByOrNull { c ->
            val p = corner(c, size, circle, w, h)
            (p.first - x) * (p.first - x) + (p.second - y) * (p.second - y)
        } ?: 3

    // Магнит: если центр достаточно близко к углу — встать в него,
    // иначе просто поджать к краям. Возвращает нормализованный центр.
    fun snap(x: Float, y: Float, size: Float, circle: Boolean, w: Int, h: Int): Pair<Float, Float> {
        val c = corner(nearestCorner(x, y, size, circle, w, h), size, circle, w, h)
        // Snapping needs both axis distances under their own limits, so the test is a box rather
        // than a radius.
        val close = abs(c.first - x) < SNAP_X && abs(c.second - y) < SNAP_Y
        return if (close) c else clampPos(x, y, size, circle, w, h)
    }

    // Ресайз «от угла»: окно растёт/ужимается, оставаясь в том же углу.
    fun resize(x: Float, y: Float, old: Float, newSize: Float, circle: Boolean, w: Int, h: Int): Pair<Float, Float> {
        val c = nearestCorner(x, y, old, circle, w, h)
        val cc = corner(c, old, circle, w, h)
        // A 0.01 tolerance decides whether the window was parked in the corner, and only then is
        // it re-anchored there at the new size.
        val wasAtCorner = abs(cc.first - x) < 0.01f && abs(cc.second - y) < 0.01f
        return if (wasAtCorner) corner(c, newSize, circle, w, h) else clampPos(x, y, newSize, circle, w, h)
    }

    // Переключение S→M→S.
    fun nextSize(cur: Float): Float = when {
        // 0.26 splits S from M, so DEF_SIZE 0.28 steps down to SIZE_S and 0.22 steps up to SIZE_M.
        cur < 0.26f -> SIZE_M
        else -> SIZE_S
    }

    fun hit(nx: Float, ny: Float, pipX: Float, pipY: Float, size: Float, circle: Boolean, w: Int, h: Int, pad: Float = 0.05f): Boolean {
        // pad widens the hit box by the same normalized amount on both axes, which is a different
        // number of pixels on each axis.
        val hw = size / 2f + pad
        val hh = pipH(size, circle, w, h) / 2f + pad
        return abs(nx - pipX) < hw && abs(ny - pipY) < hh
    }
}
