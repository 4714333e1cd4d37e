/*
 * Checks OverlayCfg.parse against a VideoCfg fallback, and OverlayCfg.shown, which builds the
 * banner list that is actually displayed.
 */
package com.pridenix.ltzapis

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class OverlayCfgTest {
    private val video = VideoCfg(banners = listOf(VideoBanner("v", "", "#111111")), rotateSeconds = 20)
    /**
     * A null string becomes a null JSONObject, which is the case where no overlay section exists.
     */
    private fun parse(s: String?) = OverlayCfg.parse(s?.let { JSONObject(it) }, video)

    @Test fun parseFallsBackToVideoAndBoundsFields() {
        assertEquals(OverlayCfg(banners = video.banners, rotateSeconds = 20), parse(null))
        assertEquals(OverlayCfg(enabled = false, banners = video.banners, rotateSeconds = 20), parse("""{"enabled":false}"""))
        // Each input tests a bound. rotate_seconds 1 is raised to 3, the 70-letter leader is
        // trimmed and cut to 60, the 90-character text is cut to 80. Disabled, blank and
        // non-object entries are dropped, and a missing color becomes #2EBD85.
        val c = parse("""{"rotate_seconds":1,"leader":"  ${"л".repeat(70)} ","leader_sub":" s ","banners":[
            {"text":" ${"t".repeat(90)} ","sub":" s "},{"text":"off","enabled":false},{"text":" "},7,
            {"text":"b","color":"#000000","color2":"#111111","fg":"#222222","enabled":true}]}""")
        assertEquals(OverlayCfg(true, listOf(VideoBanner("t".repeat(80), "s", "#2EBD85"),
            VideoBanner("b", "", "#000000", "#111111", "#222222")), 3, "л".repeat(60), "s"), c)
        // A banners array with no usable entry yields an empty list, not the video banners.
        assertEquals(listOf<VideoBanner>(), parse("""{"banners":[{"text":""}]}""").banners)
    }

    @Test fun shownPutsTheLeaderFirst() {
        val b = listOf(VideoBanner("a", "", ""))
        assertEquals(b, OverlayCfg(banners = b).shown())
        // A disabled config shows nothing, even when a leader is set.
        assertEquals(listOf<VideoBanner>(), OverlayCfg(enabled = false, banners = b, leader = "x").shown())
        val s = OverlayCfg(banners = b, leader = "Иван").shown()
        // A leader is prepended as an extra banner with a fixed text prefix and a default sub;
        // leaderSub replaces that sub.
        assertEquals(listOf("\uD83E\uDD47 Лидер турнира: Иван" to "tournament.example/turnir-vpered.html", "a" to ""), s.map { it.text to it.sub })
        assertEquals("бот", OverlayCfg(banners = b, leader = "Иван", leaderSub = "бот").shown()[0].sub)
    }
}
