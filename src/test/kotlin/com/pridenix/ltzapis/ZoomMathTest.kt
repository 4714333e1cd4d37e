/*
 * Checks ZoomMath: clamping a zoom ratio, the log-scale slider mapping both ways, choosing the
 * active preset chip, detecting an ultra-wide lens, and the zoom label.
 */
package com.pridenix.ltzapis

import org.junit.Assert.assertEquals
import org.junit.Test

class ZoomMathTest {
    private fun near(e: List<Float>, a: List<Float>) { assertEquals(e.size, a.size); e.zip(a).forEach { assertEquals(it.first, it.second, 1e-3f) } }

    @Test fun clampCapsAtThreeAndReplacesNaN() {
        // The upper bound is min(max, 3), so 5 with a max of 10 gives 3. NaN becomes 1 and is then
        // clamped, which gives 2 when the min is 2. With a min of 2 above a max of 1, the result
        // is 2.
        near(listOf(3f, 0.5f, 2f, 1f, 2f, 2f), listOf(ZoomMath.clamp(5f, 0.5f, 10f), ZoomMath.clamp(0.1f, 0.5f, 10f),
            ZoomMath.clamp(2.5f, 0.5f, 2f), ZoomMath.clamp(Float.NaN, 0.5f, 10f), ZoomMath.clamp(Float.NaN, 2f, 10f), ZoomMath.clamp(1f, 2f, 1f)))
    }

    @Test fun sliderIsLogScaleAndRoundTrips() {
        // The slider spans log(min) to log(3), so 1 maps to ln 2 / ln 6 ≈ 0.3869. Values above 3
        // give 1 and values below the min give 0.
        near(listOf(0.3869f, 1f, 0f), listOf(1f, 5f, 0.1f).map { ZoomMath.toSlider(it, 0.5f, 10f) })
        // 0.5 maps back to √(0.5·3) ≈ 1.2247. Slider input is clamped to the range 0..1.
        near(listOf(1.2247f, 3f, 0.5f), listOf(0.5f, 7f, -1f).map { ZoomMath.fromSlider(it, 0.5f, 10f) })
        near(listOf(2f), listOf(ZoomMath.fromSlider(ZoomMath.toSlider(2f, 0.5f, 10f), 0.5f, 10f)))
        // Equal bounds give slider 0 and ratio 3.
        near(listOf(0f, 3f), listOf(ZoomMath.toSlider(5f, 3f, 3f), ZoomMath.fromSlider(0.5f, 3f, 3f)))
    }

    @Test fun chipAndLabelFollowTheReading() {
        // 1.996 and 2.5 both select chip 2, and 2.995 selects chip 3. A reading of 0.6 selects
        // chip 0.5 only when the second argument is 0.5.
        near(listOf(0.5f, 1f, 1f, 2f, 2f, 3f), listOf(0.6f to 0.5f, 0.6f to 1f, 0.99f to 0.96f, 1.996f to 1f,
            2.5f to 1f, 2.995f to 1f).map { ZoomMath.activeChip(it.first, it.second) })
        // Expects an ultra-wide lens only when the reading is below 0.96.
        assertEquals(true to false, ZoomMath.hasUltraWide(0.95f) to ZoomMath.hasUltraWide(0.96f))
        // Keeps one decimal but drops a trailing ".0": 2.34 gives 2.3× and 0.96 gives 1×.
        assertEquals(listOf("2.3×", "2×", "1×", "0.9×"), listOf(2.34f, 2f, 0.96f, 0.9f).map { ZoomMath.label(it) })
    }
}
