/*
 * Tests the colour helpers in OverlayPainter's companion that turn VideoCfg banner strings into
 * paint colours.
 */
package com.pridenix.ltzapis

import android.graphics.Color
import com.pridenix.ltzapis.OverlayPainter.Companion as P
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverlayPainterTest {
    private val dark = 0xFF0B0E11.toInt()

    @Test fun parseColorReadsSixOrEightHexDigits() {
        // Six digits get full alpha and eight keep their own, with whitespace and lowercase
        // accepted. Four digits, non-hex or null return the fallback 1.
        assertEquals(listOf(0xFF3B82F6.toInt(), 0x80FF0000.toInt(), 1, 1, 1),
            listOf("#3B82F6", " #80ff0000 ", "#1234", "#GGGGGG", null).map { P.parseColor(it, 1) })
    }

    @Test fun darkerIsOpaqueSixtyTwoPercent() {
        // Each channel is multiplied by 0.62 (200→124, 100→62, 50→31), and alpha becomes 255.
        assertEquals(Color.rgb(124, 62, 31), P.darker(Color.argb(128, 200, 100, 50)))
    }

    @Test fun autoFgPicksDarkTextOnLightColours() {
        // Pure green still gets white text but rgb(10, 255, 0) gets the dark colour, so the switch
        // lies between them.
        assertEquals(listOf(dark, Color.WHITE, Color.WHITE, dark),
            listOf(Color.YELLOW, Color.BLUE, Color.rgb(0, 255, 0), Color.rgb(10, 255, 0)).map { P.autoFg(it) })
    }

    @Test fun toBannersResolvesColoursWithFallbacks() {
        val v = VideoCfg(banners = listOf(VideoBanner("t", "s", "#FFFF00"), VideoBanner("u", "", "bad", "#112233", "#445566", "https://q")))
        // The first banner's missing color2 is darker(yellow), 255·0.62 → 158, and its fg is
        // autoFg(yellow). The second banner's bad color falls back to #2EBD85.
        assertEquals(listOf(OverlayPainter.Banner("t", "s", Color.YELLOW, Color.rgb(158, 158, 0), dark),
            OverlayPainter.Banner("u", "", 0xFF2EBD85.toInt(), 0xFF112233.toInt(), 0xFF445566.toInt(), "https://q")), P.toBanners(v))
    }
}
