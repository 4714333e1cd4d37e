/*
 * Checks PipMath, which places the picture-in-picture window by its centre as screen fractions and
 * its size as a width fraction, with a boolean flag changing the height. Sizes are clamped,
 * positions kept inside margins, and drops near a corner snapped to it.
 */
package com.pridenix.ltzapis

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PipMathTest {
    private val w = 1080; private val h = 1920
    private fun eq(x: Float, y: Float, p: Pair<Float, Float>) { assertEquals(x, p.first, 1e-5f); assertEquals(y, p.second, 1e-5f) }

    @Test fun windowStaysInsideTheScreen() {
        eq(0.21f, 0.1575f, PipMath.pipH(0.28f, false, w, h) to PipMath.pipH(0.28f, true, w, h))
        assertEquals(listOf(0.16f, 0.45f, 0.3f), listOf(0.1f, 0.9f, 0.3f).map { PipMath.clampSize(it) })
        // The expected minima equal half the window plus 0.012: 0.14 + 0.012 across, 0.105 + 0.012
        // down.
        eq(0.152f, 0.117f, PipMath.clampPos(0f, 0f, 0.28f, false, w, h))
        // With the flag set the height is 0.1575, so the bottom limit is 1 − (0.07875 + 0.012) =
        // 0.90925.
        eq(0.848f, 0.90925f, PipMath.clampPos(1f, 1f, 0.28f, true, w, h))
    }

    @Test fun cornersSitAtMarginAndSnapInsideBox() {
        val c = (0..3).map { PipMath.corner(it, 0.28f, false, w, h) }
        // Corners are numbered top-left, top-right, bottom-left, bottom-right. The gap is 0.04 of
        // the width, which equals 0.0225 of the 1920 height.
        eq(0.18f, 0.1275f, c[0]); eq(0.82f, 0.1275f, c[1]); eq(0.18f, 0.8725f, c[2]); eq(0.82f, 0.8725f, c[3])
        assertEquals(listOf(0, 1, 2, 3), listOf(0.3f to 0.2f, 0.7f to 0.3f, 0.1f to 0.7f, 0.9f to 0.99f).map {
            PipMath.nearestCorner(it.first, it.second, 0.28f, false, w, h) })
        eq(0.82f, 0.8725f, PipMath.snap(0.7f, 0.75f, 0.28f, false, w, h))
        // Points far from a corner are kept. 0.7025 lies 0.17 above corner 3 and stays, while 0.75
        // snaps.
        eq(0.5f, 0.8f, PipMath.snap(0.5f, 0.8f, 0.28f, false, w, h))
        eq(0.7f, 0.7025f, PipMath.snap(0.7f, 0.7025f, 0.28f, false, w, h))
    }

    @Test fun resizeKeepsAParkedCorner() {
        // A window parked in corner 3 stays there at the new size: 0.22 gives x = 1 − (0.11 +
        // 0.04) = 0.85.
        eq(0.85f, 0.895f, PipMath.resize(0.82f, 0.8725f, 0.28f, 0.22f, false, w, h))
        eq(0.5f, 0.5f, PipMath.resize(0.5f, 0.5f, 0.28f, 0.45f, false, w, h))
    }

    @Test fun sizeTogglesAndHitBoxIsPadded() {
        assertEquals(listOf(PipMath.SIZE_S, PipMath.SIZE_M, PipMath.SIZE_S), listOf(0.28f, 0.22f, 0.3f).map { PipMath.nextSize(it) })
        // The hit box is padded by about 0.05 beyond the half width 0.14 and the half height
        // 0.105.
        assertTrue(PipMath.hit(0.5f + 0.14f + 0.049f, 0.5f, 0.5f, 0.5f, 0.28f, false, w, h))
        assertFalse(PipMath.hit(0.5f + 0.14f + 0.051f, 0.5f, 0.5f, 0.5f, 0.28f, false, w, h))
        assertFalse(PipMath.hit(0.5f, 0.5f + 0.105f + 0.051f, 0.5f, 0.5f, 0.28f, false, w, h))
    }
}
