/*
 * camSize clamps the width fraction of 1080 px to 0.18–0.6 (0.9 gives 648, 0.1 gives 194) and
 * truncates the 3:4 height (356 gives 474).
 */
package com.pridenix.ltzapis

import org.junit.Assert.assertEquals
import org.junit.Test

class FloatingOverlayTest {
    @Test fun camSizeClampsFractionAndKeepsThreeByFour() {
        assertEquals(listOf(356 to 474, 648 to 864, 194 to 258),
            listOf(0.33f, 0.9f, 0.1f).map { FloatingOverlay.camSize(1080, it) })
    }
}
