/*
 * Tests how TourneyHead parses board headers and formats their timer, goal line and progress
 * value.
 */
package com.pridenix.ltzapis

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TourneyHeadTest {
    /**
     * A header ending at 2000 s with a 60 000 ms server-clock skew.
     */
    private fun head(goal: TGoal? = null, label: String = "") = THead("До конца", 2000, label, goal, 60_000)

    @Test fun parseAllReadsHeadsGoalsAndSkew() {
        val j = JSONObject("""{"boards":{"volume":{"head":{"label":"До конца","end_ts":2000,"server_ts":1000.5,
            "goal":{"pool_now":500,"next_pool":1000,"left":25000,"progress":0.4}}},
            "pnl":{"head":{"end_ts":0,"goal":{"next_pool":1},"goal_label":"Банк"}},"prop":{"rows":[]}}}""")
        // Skew is server_ts in ms minus the given now: 1_000_500 − 1_000_000 = 500. A missing
        // goal_label becomes Фонд. For pnl, end_ts 0 becomes null, the goal with only next_pool
        // becomes null, the label is empty and the skew is 0. prop has no head and is left out.
        assertEquals(mapOf("volume" to THead("До конца", 2000, "Фонд", TGoal(500.0, 1000.0, 25000.0, 0.4, false), 500),
            "pnl" to THead("", null, "Банк", null, 0)), TourneyHead.parseAll(j, 1_000_000))
        assertEquals(emptyMap<String, THead>(), TourneyHead.parseAll(JSONObject("{}")))
    }

    @Test fun leftAndUsdFormat() {
        // Values are floored and the smallest unit is dropped: 93784 s is 1 d 2 h 3 min, shown as
        // 1 д 2 ч, and 150 s is 2 мин. Anything under a minute, even negative, shows 1 мин.
        assertEquals(listOf("1 д 2 ч", "1 ч 2 мин", "2 мин", "1 мин", "1 мин"),
            listOf(93784L, 3720L, 150L, 10L, -5L).map { TourneyHead.left(it) })
        // Amounts are rounded to whole dollars, with thousands grouped by spaces.
        assertEquals("1 234 568 $" to "5 $", TourneyHead.usd(1234567.6) to TourneyHead.usd(5.0))
    }

    @Test fun timerCountsDownOnServerClock() {
        val h = head()
        // Server time is 1_000_000 + 60_000 ms, which leaves 940 s until end_ts 2000 s: 15 whole
        // minutes. pnl puts a colon after the label and prop does not.
        assertEquals("⏳ До конца: 15 мин", TourneyHead.timer("pnl", h, 1_000_000))
        assertEquals("⏳ До конца 15 мин", TourneyHead.timer("prop", h, 1_000_000))
        // At 1_940_000 the skewed clock reaches the end and the text is empty, as it is for a null
        // end or a null head.
        assertEquals(listOf("", "", ""), listOf(TourneyHead.timer("pnl", h, 1_940_000),
            TourneyHead.timer("pnl", h.copy(endTs = null), 0), TourneyHead.timer("pnl", null, 0)))
    }

    @Test fun goalTextAndProgress() {
        val g = TGoal(500.0, 1000.0, 25000.0, 0.4, false)
        // A blank label falls back to Фонд, and left 25000 prints as 25 тыс.
        assertEquals("🎯 Фонд 500 $ · до следующего уровня призов осталось 25 тыс оборота → фонд станет 1 000 $",
            TourneyHead.goal(head(g, " ")))
        assertEquals("🎯 Банк 500 $ — максимальный уровень", TourneyHead.goal(head(g.copy(max = true), "Банк")))
        // Without left, the goal is shown as the top level, the same as max.
        assertEquals("🎯 Фонд 500 $ — максимальный уровень", TourneyHead.goal(head(g.copy(left = null))))
        assertEquals("", TourneyHead.goal(head()))
        // Progress is clamped to 0..1. A max goal without progress counts as full, and a missing
        // progress or goal gives null.
        assertEquals(listOf(0.4f, 1f, 0f, 1f, null, null), listOf(g, g.copy(progress = 1.5), g.copy(progress = -1.0),
            g.copy(progress = null, max = true), g.copy(progress = null), null).map { TourneyHead.progress(head(it)) })
        assertNull(TourneyHead.progress(null))
    }
}
