/*
 * Checks ViewRecorder.fit, which gives the left, top, right and bottom of a source scaled to fit
 * the target and centred. For example, 1000×1000 in 1080×1920 leaves 420 px above and below, and a
 * zero width fills the target.
 */
package com.pridenix.ltzapis

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class ViewRecorderTest {
    @Test fun fitLetterboxesIntoTheCentre() {
        val cases = mapOf(intArrayOf(540, 960) to floatArrayOf(0f, 0f, 1080f, 1920f), intArrayOf(1000, 1000) to floatArrayOf(0f, 420f, 1080f, 1500f),
            intArrayOf(1920, 1080) to floatArrayOf(0f, 656.25f, 1080f, 1263.75f), intArrayOf(0, 5) to floatArrayOf(0f, 0f, 1080f, 1920f))
        for ((src, exp) in cases) assertArrayEquals(exp, ViewRecorder.fit(src[0], src[1], 1080, 1920), 0.01f)
        assertArrayEquals(floatArrayOf(60f, 0f, 140f, 60f), ViewRecorder.fit(4, 3, 200, 60), 0.01f)
    }
}
