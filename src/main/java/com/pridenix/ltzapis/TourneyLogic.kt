/*
 * Pure helpers for a tournament leaderboard: camera-mode cycling, picture-in-picture placement,
 * JSON parsing into TData and text/colour formatting for three boards. parse builds TData with
 * every key of BOARDS present and settings seeded from DEF. The other helpers read those boards
 * and settings maps: title, sub, cols, prize, prizeSub and status. Nothing here keeps mutable
 * state, so calls can come in any order.
 */
package com.pridenix.ltzapis

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

// Логика камеры, PIP, парсинг/форматирование — без БД и UI.

object TourneyLogic {

    /**
     * The mode values 0..2 are also the indexes into CAM_LABELS and CAM_SHORT, so the lists must
     * keep this order.
     */
    const val CAM_FRONT = 0; const val CAM_PIP = 1; const val CAM_BACK = 2

    const val GRN = -11870592; const val RED = -495247; const val YEL = -139193

    // Следующий режим камеры; без двух камер одновременно режим PIP пропускается
    fun nextCam(cur: Int, dual: Boolean): Int {
        // Out-of-range input is clamped first, so cur=5 becomes 2 and wraps to 0; cur=0 with
        // dual=false gives 1, which is then skipped to CAM_BACK (2).
        var next = (cur.coerceIn(0, 2) + 1) % 3
        if (next == CAM_PIP && !dual) next = CAM_BACK
        return next
    }

    // Камера для показа сейчас (с защитой)
    fun camFor(saved: Int, dual: Boolean): Int = if (saved == CAM_PIP && !dual) CAM_FRONT else saved.coerceIn(0, 2)

    /**
     * The y coordinate is headTop plus half of PipMath.pipH, always computed with the non-circle
     * flag.
     */
    fun pipDefault(size: Float, w: Int, h: Int): Pair<Float, Float> =
        PipMath.rightX(size) to (headTop(w, h) + PipMath.pipH(size, false, w, h) / 2)

    /**
     * The y coordinate is raised to at least the default y from pipDefault before
     * PipMath.clampPos, so a saved position is never higher than the default.
     */
    fun pipLoaded(x: Float, y: Float, size: Float, w: Int, h: Int): Pair<Float, Float> =
        PipMath.clampPos(x, maxOf(y, headTop(w, h) + PipMath.pipH(size, false, w, h) / 2), size, false, w, h)

    /**
     * Gives both the fixed display order and the only board keys that parse reads and ordered
     * accepts.
     */
    val BOARDS = listOf("volume", "pnl", "prop")
    val LABELS = mapOf("volume" to "1·Оборот", "pnl" to "2·PnL", "prop" to "3·Проп")
    val CAM_LABELS = listOf("Фронталка на весь кадр", "Тыльная + вы в окне", "Только тыльная")
    val CAM_SHORT = listOf("фронт", "тыльная + вы в окне", "тыльная")


    const val PIP_CIRCLE = false

/**
 * Besides defaults, these keys are the whitelist for parse: settings keys absent here are ignored.
 */
val DEF: Map<String, String> = mapOf(
        "header"      to "Итоги турнира",
        "brand"       to "Мы делаем деньги",
        "ticker"      to "Участвовать — ссылка под видео  •  Турнир Bitunix  •  tourney-promo.example",
        "t_volume"    to "Лидеры по обороту",
        "line_volume" to "",
        "t_pnl"       to "Лидеры по PnL",
        "p1" to "30", "p2" to "20", "p3" to "10",
        "line_pnl"    to "Призы: от Bitunix по ROI + бонус от Ивана {1}/{2}/{3} \$ каждый день",
        "t_prop"      to "Лидеры проп-счёта (демо)",
        "prop_sum"    to "270",
        "line_prop"   to "Подведение итогов на следующей неделе — выплатим {sum} \$ тем, кто торгует на демо-счёте",
        "prz_volume"  to "",
        "prz_prop"    to ""
    )

    /**
     * A table column: header text plus per-row lambdas for the cell text and its colour.
     */
    data class Col(val head: String, val value: (TRow) -> String, val color: (TRow) -> Int)

    // ── Парсинг JSON → TData ──
    fun parse(s: String?): TData? {
        // Returns null for blank input, a missing "boards" object or any exception thrown while
        // parsing.
        if (s.isNullOrBlank()) return null
        return try {
            val j = JSONObject(s)
            val bj = j.optJSONObject("boards") ?: return null
            // Missing keys, JSON nulls, NaN and infinity all become null, so bad numbers never
            // reach TRow.
            fun num(o: JSONObject, k: String): Double? =
                if (o.has(k) && !o.isNull(k)) o.optDouble(k).takeIf { !it.isNaN() && !it.isInfinite() } else null

            val boards = LinkedHashMap<String, TBoard>()
            for (key in BOARDS) {
                val bo = bj.optJSONObject(key)
                val rows = ArrayList<TRow>()
                if (bo != null) {
                    val arr = bo.optJSONArray("rows")
                    if (arr != null) for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        // Rows without a usable numeric value are dropped entirely rather than
                        // kept with a default.
                        val v = num(o, "value") ?: continue
                        rows += TRow(
                            place = num(o, "place")?.toInt() ?: o.optString("place", "").toIntOrNull(),
                            nick = o.optString("nick", ""),
                            value = v,
                            usd = num(o, "usd"),
                            extra = o.optString("extra", ""),
                            prize = num(o, "prize"),
                            bx = num(o, "bx"),
                            bxPct = num(o, "bx_pct"))
                    }
                }
                // Every board key gets an entry, even if absent from the JSON; the updated text is
                // kept only when the board has rows.
                boards[key] = TBoard(rows, if (rows.isNotEmpty()) bo?.optString("updated", "") ?: "" else "")
            }
            val settings = HashMap<String, String>(DEF)
            val so = j.optJSONObject("settings")
            if (so != null) for ((key, def) in DEF) {
                // A JSON null keeps the DEF default instead of overwriting it.
                if (so.has(key) && !so.isNull(key)) settings[key] = so.optString(key, def)
            }
            TData(boards, settings, TourneyHead.parseAll(j))
        } catch (_: Exception) { null }
    }

    // ── Форматтеры ──
    fun shortN(v: Double): String {
        // The sign is dropped. 2500000 gives "2.5 млн", 12345 gives round(12.345) = "12 тыс", 1500
        // gives "1.5 тыс" and 999.6 gives "1000".
        val a = Math.abs(v)
        return when {
            a >= 1e6 -> String.format(Locale.US, "%.1f млн", a / 1e6)
            a >= 1e4 -> (Math.round(a / 1e3)).toString() + " тыс"
            a >= 1e3 -> String.format(Locale.US, "%.1f тыс", a / 1e3)
            else -> Math.round(a).toString()
        }
    }
    // "+" / "−" только если |x| >= 0.05 (чтобы 0 и 0.04% не получали знак)
    fun sgn(v: Double) = if (v >= 0.05) "+" else if (v <= -0.05) "−" else ""
    /**
     * 0.04 gives "0.0%" with no sign; -1.23 gives "−1.2%".
     */
    fun pct(v: Double) = sgn(v) + (if (Math.abs(v) < 0.05) "0.0" else String.format(Locale.US, "%.1f", Math.abs(v))) + "%"

    /**
     * Whole values print without decimals: 5.0 gives "5" and 12.5 gives "12.5".
     */
    private fun n0(v: Double) = if (v == Math.floor(v)) v.toLong().toString() else String.format(Locale.US, "%.1f", v)

fun bonus(r: TRow, s: Map<String, String>): Double {
        val p = listOf(s["p1"], s["p2"], s["p3"])
        // Place 2 reads p2, so the default settings give 20.0; a null place maps to index -1 and
        // yields 0.0, as do blank, non-numeric or non-positive values.
        val v = p.getOrNull((r.place ?: 0) - 1)?.trim()?.toDoubleOrNull()
        return if (v != null && v > 0) v else 0.0
    }

    fun prizeSub(b: String, r: TRow, s: Map<String, String>): String {
        if (b != "pnl") return ""
        val bx = r.bx ?: return ""
        val bon = bonus(r, s)
        // With bx=150 and bonus 30 this gives "биржа 150 + бонус 30"; the percentage branch is
        // used only when bx is not positive.
        if (bx > 0) return "биржа " + Math.round(bx) + (if (bon > 0) " + бонус " + Math.round(bon) else "")
        val pct = r.bxPct ?: return ""
        if (pct > 0) return (if (bon > 0) "бонус " + Math.round(bon) + " + " else "") + "биржа " + n0(pct) + "% фонда"
        return ""
    }



    fun przList(t: String?): List<Double?> {
        val out = ArrayList<Double?>()
        for (raw in (t ?: "").split(',', ';')) {
            val p = raw.trim(); if (p.isEmpty()) continue
            // A range entry "1-3:100" fills places 1..3 with 100; any other entry has every
            // character except digits and dots stripped, so "$25" gives 25.
            val m = Regex("^(\\d+)\\s*-\\s*(\\d+)\\s*:\\s*([\\d.]+)$").find(p)
            if (m != null) {
                val a = m.groupValues[1].toInt(); val b = m.groupValues[2].toInt()
                val v = m.groupValues[3].toDoubleOrNull()
                // Reversed ranges such as "5-2:10" are skipped.
                if (a > b) continue
                // The list is padded with nulls up to the range, so "4-5:10" on an empty list
                // gives [null, null, null, 10, 10]; later entries overwrite earlier places.
                var i = maxOf(a, 1); while (i <= b) { while (out.size < i) out.add(null); out[i - 1] = v; i++ }
            } else out.add(Regex("[^\\d.]").replace(p, "").toDoubleOrNull())
        }
        return out
    }

    fun prize(b: String, r: TRow, s: Map<String, String>): String {
        val place = r.place ?: 0
        // For pnl the prize is the bonus plus bx when bx is positive. Other boards use the
        // configured prize list when it is non-empty, where a place past its end gives "—";
        // otherwise they fall back to the row's own prize.
        val v: Double? = if (b == "pnl") bonus(r, s) + ((r.bx ?: 0.0).takeIf { it > 0 } ?: 0.0)
        else { val list = przList(if (b == "volume") s["prz_volume"] else s["prz_prop"]); if (list.isNotEmpty()) list.getOrNull(place - 1) else r.prize }
        return if (v != null && v > 0) Math.round(v).toString() + " $" else "—"
    }

    /**
     * Any board name other than pnl or prop falls back to the volume title.
     */
    fun title(b: String, s: Map<String, String>) = s[if (b == "pnl") "t_pnl" else if (b == "prop") "t_prop" else "t_volume"] ?: ""
    fun sub(b: String, s: Map<String, String>) = when (b) {
        "pnl" -> (s["line_pnl"] ?: "").replace("{1}", s["p1"] ?: "").replace("{2}", s["p2"] ?: "").replace("{3}", s["p3"] ?: "")
        "prop" -> (s["line_prop"] ?: "").replace("{sum}", s["prop_sum"] ?: "")
        else -> s["line_volume"] ?: ""
    }

    /**
     * For prop rows without usd, the PnL cell shows extra and is coloured GRN.
     */
    fun cols(b: String): List<Col> = when (b) {
        "volume" -> listOf(Col("ОБОРОТ $", { shortN(it.value) }, { YEL }))
        "prop" -> listOf(
            Col("PnL $", { r -> r.usd?.let { sgn(it) + shortN(it) } ?: r.extra }, { r -> r.usd?.let { if (it >= 0) GRN else RED } ?: GRN }),
            Col("%", { pct(it.value) }, { if (it.value >= 0) GRN else RED }))
        else -> listOf(Col("ROI %", { pct(it.value) }, { if (it.value >= 0) GRN else RED }))
    }

    // Время обновления (ЧЧ:ММ) — последнее слово строки, иначе пусто.
    fun updTime(u: String): String =
        u.trim().split(" ").lastOrNull()?.let { if (it.matches(Regex("^\\d{1,2}:\\d{2}$"))) it else null } ?: ""

    /**
     * The date is formatted in the Moscow zone regardless of the device zone.
     */
    fun todayMsk(nowMs: Long): String = SimpleDateFormat("dd.MM.yyyy", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("Europe/Moscow") }.format(Date(nowMs))

    private const val PIP_MARGIN_T_FRAC = 0.1388889f
    const val TK_BOTTOM = 0.03f
    const val PIP_SIZE = 0.28f
    /**
     * With w=1080 and h=1920: 0.1388889*1080 = 150 and 150/1920 = 0.078125 of the height.
     */
    fun headTop(w: Int, h: Int) = (PIP_MARGIN_T_FRAC * w) / h   // 5/36 ширины в долях высоты
    /**
     * For h=1920 this is 57.6 pixels.
     */
    fun tkBottom(h: Int) = TK_BOTTOM * h                        // 3% высоты

    // ── Выбор борд ──
    // Выбранные борды, в фиксированном порядке 1→2→3
    fun ordered(sel: Collection<String>): List<String> = BOARDS.filter { it in sel }
    /**
     * Returns a new set and leaves the input unchanged.
     */
    fun toggle(sel: Set<String>, b: String): Set<String> =
        if (b in sel) sel - b else sel + b

    fun status(d: TData?, b: String): String {
        // A missing board and an empty board both report "нет данных".
        val bo = d?.boards?.get(b); if (bo == null || bo.rows.isEmpty()) return "нет данных"
        val time = updTime(bo.updated)
        // With 10 rows and updated ending in "14:30" this gives "обн. 14:30 МСК · 10 мест";
        // without a time only the count is shown.
        return (if (time.isNotEmpty()) "обн. $time МСК · " else "") + "${bo.rows.size} мест"
    }
}
