/*
 * Checks the pure helpers of TourneyLogic: camera cycling, picture-in-picture placement, JSON
 * parsing into boards and settings, number formatting, prize text and amounts, table cells, status
 * lines and board ordering. Each test feeds fixed inputs and compares them with literal expected
 * outputs. Cases use the default settings map T.DEF, extended with '+' where one setting must
 * differ. The row helper builds TRow values that carry only the fields a case needs.
 */
package com.pridenix.ltzapis

import com.pridenix.ltzapis.TourneyLogic as T
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TourneyLogicTest {
    /**
     * Every row gets nick "n". The TRow constructor takes prize before bx and bxPct, while this
     * helper takes them in the order bx, bxPct, prize, so row(1, 150.0) sets the exchange amount
     * bx, not the prize.
     */
    private fun row(place: Int?, bx: Double? = null, bxPct: Double? = null, prize: Double? = null, usd: Double? = null,
                    value: Double = 1.0, extra: String = "") = TRow(place, "n", value, usd, extra, prize, bx, bxPct)
    private val s = T.DEF

    @Test fun camCyclesAndSkipsPipWithoutDual() {
        // With dual on, the index cycles 0→1→2→0 and 5 falls back to 0. Without dual, index 1 is
        // never reached: 0 and -3 go to 2, and 2 goes to 0.
        assertEquals(listOf(1, 2, 0, 0), listOf(0, 1, 2, 5).map { T.nextCam(it, true) })
        assertEquals(listOf(2, 2, 0), listOf(0, -3, 2).map { T.nextCam(it, false) })
        // Index 1 gives 0 unless dual is on; 7 gives 2 and -1 gives 0.
        assertEquals(listOf(0, 1, 2, 0), listOf(1 to false, 1 to true, 7 to true, -1 to true).map { T.camFor(it.first, it.second) })
    }

    @Test fun pipStartsBelowTheHead() {
        // Both values are scaled by the 1920 px height: 0.078125 of it is 150 px, and 57.6 px is
        // 0.03 of it.
        assertEquals(0.078125f, T.headTop(1080, 1920), 1e-6f)
        assertEquals(57.6f, T.tkBottom(1920), 1e-4f)
        val d = T.pipDefault(0.28f, 1080, 1920)
        assertEquals(0.82f, d.first, 1e-5f); assertEquals(0.183125f, d.second, 1e-5f)
        // A loaded y of 0 is pushed down to the default 0.183125. An x of 2 ends at 0.848 and a y
        // of 0.95 ends at 0.883.
        assertEquals(0.183125f, T.pipLoaded(0.5f, 0f, 0.28f, 1080, 1920).second, 1e-5f)
        val far = T.pipLoaded(2f, 0.95f, 0.28f, 1080, 1920)
        assertEquals(0.848f, far.first, 1e-5f); assertEquals(0.883f, far.second, 1e-5f)
    }

    @Test fun parseKeepsEveryBoardAndOnlyKnownSettings() {
        // Place and value may be JSON strings ("3", "2"). Rows whose value is missing or null
        // ("c", "d") are dropped, and the unknown board "x" is ignored.
        val d = T.parse("""{"boards":{"volume":{"updated":"обн 14:30","rows":[
            {"place":1,"nick":"a","value":1500,"usd":null,"prize":25},{"place":"3","nick":"b","value":"2"},
            {"nick":"c"},{"nick":"d","value":null}]},"prop":{"updated":"14:00","rows":[]},"x":{"rows":[{"value":1}]}},
            "settings":{"p1":"50","p2":null,"zzz":"1"}}""")!!
        // The keys come out exactly as T.BOARDS, so a board absent from the JSON, such as pnl,
        // appears empty.
        assertEquals(T.BOARDS, d.boards.keys.toList())
        val v = d.boards.getValue("volume")
        assertEquals(TBoard(listOf(TRow(1, "a", 1500.0, null, "", 25.0), TRow(3, "b", 2.0, null, "", null)), "обн 14:30"), v)
        assertEquals(TBoard(listOf(), ""), d.boards["pnl"]); assertEquals(TBoard(listOf(), ""), d.boards["prop"])
        // Only known settings are kept: p1 takes "50", a null p2 falls back to its default "20",
        // zzz is dropped and header keeps its default.
        assertEquals(listOf("50", "20", null, "Итоги турнира"), listOf("p1", "p2", "zzz", "header").map { d.settings[it] })
        // Null, blank, a JSON object without boards and broken JSON all give null.
        for (bad in listOf(null, " ", "{}", "{"))
            assertNull(bad, T.parse(bad))
    }

    @Test fun numbersPrintShortWithSign() {
        // 12345 prints as "12 тыс" with no decimal, while 1500 keeps "1.5 тыс". 999.6 rounds to
        // 1000 and is not scaled. A negative number prints without any sign.
        assertEquals(listOf("2.5 млн", "12 тыс", "1.5 тыс", "1000", "12 тыс"),
            listOf(2500000.0, 12345.0, 1500.0, 999.6, -12345.0).map { T.shortN(it) })
        // 0.04 gets no sign, so a value that rounds to 0.0 is unsigned. The minus is the Unicode
        // minus sign, not a hyphen.
        assertEquals(listOf("+", "", "−"), listOf(0.05, 0.04, -0.05).map { T.sgn(it) })
        // Rounds to one decimal and adds the sign: 12.345 gives +12.3% and 0.04 gives 0.0%.
        assertEquals(listOf("0.0%", "−1.2%", "+12.3%"), listOf(0.04, -1.23, 12.345).map { T.pct(it) })
    }

    @Test fun prizesComeFromBonusExchangeAndLists() {
        // Defaults give 30 for place 1, 20 for place 2, and 0 for place 4 or for no place.
        assertEquals(listOf(30.0, 20.0, 0.0, 0.0), listOf(1, 2, 4, null).map { T.bonus(row(it), s) })
        // A padded negative p1 of " -5 " yields 0, not -5.
        assertEquals(0.0, T.bonus(row(1), s + ("p1" to " -5 ")), 0.0)
        // Volume gets no sub-line. On pnl, bx is shown before the bonus, while a bxPct is shown
        // after it as a share of the fund. A row without bx, or with bx 0 and no percent, gives
        // "".
        assertEquals(listOf("", "биржа 150 + бонус 30", "биржа 150", "бонус 30 + биржа 12.5% фонда", "биржа 5% фонда", "", ""),
            listOf("volume" to row(1, 150.0), "pnl" to row(1, 150.0), "pnl" to row(4, 150.0), "pnl" to row(1, 0.0, 12.5),
                "pnl" to row(4, 0.0, 5.0), "pnl" to row(1), "pnl" to row(1, 0.0)).map { T.prizeSub(it.first, it.second, s) })
        // Commas and semicolons both separate entries. "1-3:100" fills places 1 to 3, a bare "$25"
        // takes the next place, the blank entry is skipped, and "x" leaves a null.
        assertEquals(listOf(100.0, 100.0, 100.0, 25.0, null), T.przList("1-3:100, $25; ,x"))
        // Places before the first range are padded with null.
        assertEquals(listOf(null, null, null, 10.0, 10.0), T.przList("4-5:10"))
        // The reversed range 5-2 is ignored, and a later range overrides an earlier one: place 1
        // gets 7 and place 2 gets 5.
        assertEquals(listOf(7.0, 5.0), T.przList("5-2:10;1-2:5,1-1:7"))
        val sv = s + ("prz_volume" to "100,50")
        // On pnl, place 1 gets bx 150 plus bonus 30, which is 180 $. Volume reads the prz_volume
        // list, prop rounds its row prize of 12.4 to 12 $, and a place with no prize gives "—".
        assertEquals(listOf("180 $", "—", "50 $", "—", "12 $", "—"), listOf(
            T.prize("pnl", row(1, 150.0), s), T.prize("pnl", row(4), s), T.prize("volume", row(2), sv),
            T.prize("volume", row(3), sv), T.prize("prop", row(1, prize = 12.4), s), T.prize("prop", row(1), s)))
    }

    @Test fun textsAndColumnsFollowTheBoard() {
        assertEquals(listOf("Лидеры по PnL", "Лидеры проп-счёта (демо)", "Лидеры по обороту"),
            listOf("pnl", "prop", "zzz").map { T.title(it, s) })
        assertEquals("Призы: от Bitunix по ROI + бонус от Ивана 30/20/10 \$ каждый день", T.sub("pnl", s))
        assertEquals(true, T.sub("prop", s).contains("выплатим 270 \$"))
        assertEquals("", T.sub("volume", s))
        fun cells(b: String, r: TRow) = T.cols(b).map { it.head to (it.value(r) to it.color(r)) }
        assertEquals(listOf("ОБОРОТ $" to ("1.5 тыс" to T.YEL)), cells("volume", row(1, value = 1500.0)))
        // On prop, a non-empty extra replaces the amount and is shown in green. The % column is
        // red for -2.0.
        assertEquals(listOf("PnL $" to ("демо" to T.GRN), "%" to ("−2.0%" to T.RED)), cells("prop", row(1, value = -2.0, extra = "демо")))
        // usd -1500 is shown as "−1.5 тыс" in red, with a sign that shortN alone leaves out.
        assertEquals("−1.5 тыс" to T.RED, cells("prop", row(1, usd = -1500.0))[0].second)
        assertEquals(listOf("ROI %" to ("+3.0%" to T.GRN)), cells("pnl", row(1, value = 3.0)))
    }

    @Test fun statusAndBoardSelection() {
        // Only a string that ends in the h:mm time yields it. A trailing "МСК" or an empty string
        // gives "".
        assertEquals(listOf("14:30", "9:05", "", ""), listOf("обн. 14:30", "9:05", "обн 14:30 МСК", "").map { T.updTime(it) })
        val rows = List(10) { row(it + 1) }
        fun st(u: String?, r: List<TRow> = rows) = T.status(u?.let { TData(mapOf("pnl" to TBoard(r, u)), s) }, "pnl")
        // With a time, the status reads "обн. <time> МСК · N мест". Without a time it shows only
        // the count. No rows, or no data at all, gives "нет данных".
        assertEquals(listOf("обн. 14:30 МСК · 10 мест", "10 мест", "нет данных", "нет данных"),
            listOf(st("обн 14:30"), st(""), st("14:30", listOf()), st(null)))
        // Unknown boards are dropped and the known ones follow the canonical order.
        assertEquals(listOf("volume", "prop"), T.ordered(setOf("prop", "x", "volume")))
        // toggle removes a board that is present and adds one that is absent.
        assertEquals(setOf("pnl") to setOf("pnl", "prop"), T.toggle(setOf("pnl", "prop"), "prop") to T.toggle(setOf("pnl"), "prop"))
        // 21:30 UTC on 1 January is 00:30 on 2 January in Moscow (UTC+3).
        assertEquals("02.01.2024", T.todayMsk(Instant.parse("2024-01-01T21:30:00Z").toEpochMilli()))
    }
}
