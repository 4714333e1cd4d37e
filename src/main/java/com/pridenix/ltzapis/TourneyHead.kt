/*
 * Turns the tournament JSON into one THead per board and renders those records as UI strings.
 * parseAll visits only the boards named in TourneyLogic.BOARDS and skips any board without a
 * "head" object. It also stores the gap between server and device clocks, measured at parse time.
 * timer adds that gap back to the current time, so the countdown follows the server clock. goal
 * and progress read the parsed goal, and every formatter returns an empty string or null when the
 * head or goal is absent.
 */
package com.pridenix.ltzapis

import org.json.JSONObject
import java.util.Locale
import kotlin.math.max

/**
 * Разбор поля "head" по доскам турнира и форматирование его для UI.
 */
object TourneyHead {

    // ===== разбор head =====
    private fun num(o: JSONObject?, k: String): Double? {
        // Missing keys, JSON null, NaN and infinite values all become null, so callers treat them
        // all as absent.
        if (o == null || !o.has(k) || o.isNull(k)) return null
        val d = o.optDouble(k)
        return if (d.isNaN() || d.isInfinite()) null else d
    }

    fun parseAll(j: JSONObject, nowMs: Long = System.currentTimeMillis()): Map<String, THead> {
        val boards = j.optJSONObject("boards") ?: return emptyMap()
        val out = HashMap<String, THead>()
        for (b in TourneyLogic.BOARDS) {
            val bj = boards.optJSONObject(b) ?: continue
            val h = bj.optJSONObject("head") ?: continue
            var goal: TGoal? = null
            val g = h.optJSONObject("goal")
            if (g != null) {
                val pn = num(g, "pool_now")
                // A goal is kept only when pool_now is present; the other goal fields may stay
                // null.
                if (pn != null) goal = TGoal(pn, num(g, "next_pool"), num(g, "left"),
                    num(g, "progress"), g.optBoolean("max", false))
            }
            // server_ts is in seconds, so skew = server_ts·1000 − nowMs; for example, server
            // 1000.5 s and device 1 000 000 ms give a skew of +500 ms.
            val serverTs = num(h, "server_ts")
            // An end_ts of zero or less becomes null, which makes timer return an empty string.
            out[b] = THead(
                label = h.optString("label", ""),
                endTs = num(h, "end_ts")?.toLong()?.takeIf { it > 0 },
                goalLabel = h.optString("goal_label", "Фонд"),
                goal = goal,
                skewMs = if (serverTs != null) (serverTs * 1000).toLong() - nowMs else 0L
            )
        }
        return out
    }

    // ===== форматирование для UI =====
    fun left(sec: Long): String {
        // Negative input clamps to zero; for example, 93784 s gives d=1, h=2, m=3, which shows as
        // "1 д 2 ч". Under a minute still shows 1 minute.
        val s = max(0, sec)
        val d = s / 86400; val h = s % 86400 / 3600; val m = s % 3600 / 60
        return when { d > 0 -> "$d д $h ч"; h > 0 -> "$h ч $m мин"; else -> "${max(1, m)} мин" }
    }

    /**
     * Rounds to the nearest whole number and swaps the grouping commas for spaces; for example,
     * 1234567.6 becomes "1 234 568 $".
     */
    fun usd(v: Double): String =
        "${String.format(Locale.US, "%,d", Math.round(v)).replace(',', ' ')} $"

    fun timer(b: String, h: THead?, nowMs: Long): String {
        h?.endTs ?: return ""
        // endTs is in seconds, so the skew-corrected device time is divided by 1000 before
        // subtracting.
        val sec = h.endTs!! - (nowMs + h.skewMs) / 1000
        if (sec <= 0) return ""
        // The "prop" board joins label and time with a space; every other board uses ": ".
        return "⏳ ${h.label}${if (b == "prop") " " else ": "}${left(sec)}"
    }

    fun goal(h: THead?): String {
        val g = h?.goal ?: return ""
        val lab = h.goalLabel.ifBlank { "Фонд" }
        val np = g.nextPool
        val lf = g.left
        // The next-level wording needs a non-max goal with both next_pool and left known;
        // otherwise the maximum-level wording is shown.
        return if (!g.max && np != null && lf != null)
            "🎯 $lab ${usd(g.poolNow)} · до следующего уровня призов осталось ${TourneyLogic.shortN(lf)} оборота → фонд станет ${usd(np)}"
        else
            "🎯 $lab ${usd(g.poolNow)} — максимальный уровень"
    }

    fun progress(h: THead?): Float? {
        val g = h?.goal ?: return null
        // A max goal always fills the bar; otherwise progress is clamped to 0..1, or null when
        // absent.
        return if (g.max) 1f else g.progress?.toFloat()?.coerceIn(0f, 1f)
    }
}
