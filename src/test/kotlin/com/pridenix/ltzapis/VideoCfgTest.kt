/*
 * Checks VideoCfg banner timing: durMs gives each banner's dwell time with bounded seconds, and at
 * maps a time in milliseconds to the banner index and the offset into it.
 */
package com.pridenix.ltzapis

import org.junit.Assert.assertEquals
import org.junit.Test

class VideoCfgTest {
    @Test fun qrBannersDwellLongerAndSecondsAreBounded() {
        val v = VideoCfg()
        assertEquals(listOf(9000L, 9000L, 15000L, 9000L), listOf(0, 1, 2, 9).map { v.durMs(it) })
        // rotateSeconds 1 is raised to 3 s, and qrSeconds 5000 is lowered to 600 s.
        assertEquals(3000L to 600000L, VideoCfg(rotateSeconds = 1).durMs(0) to VideoCfg(qrSeconds = 5000).durMs(2))
    }

    @Test fun atWalksTheCumulativeSlots() {
        val v = VideoCfg()
        assertEquals(listOf(0 to 0L, 0 to 8999L, 1 to 0L, 2 to 2000L, 0 to 0L, 2 to 14000L),
            listOf(0L, 8999L, 9000L, 20000L, 33000L, -1000L).map { v.at(it) })
        assertEquals(-1 to 0L, VideoCfg(banners = listOf()).at(5))
    }
}
