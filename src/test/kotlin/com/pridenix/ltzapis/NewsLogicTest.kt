/*
 * Plain JUnit checks of NewsLogic: parsing the episode JSON, tokenizing and chunking text,
 * highlight ranges, reading-time timing, picks and step plans, bullet points, the big number,
 * slide choice, colour parsing, merging a fresh episode, age in Moscow time, and ordering new
 * items first. The helpers build items with blank defaults, so each test sets only the fields it
 * checks.
 */
package com.pridenix.ltzapis

import com.pridenix.ltzapis.NewsLogic.Step
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class NewsLogicTest {
    /**
     * Positional NewsItem arguments with a fixed rubric, icon and colour; the id defaults to "n".
     */
    private fun item(id: String = "n", title: String = "", script: String = "", bullets: List<String> = emptyList(),
                     keywords: List<String> = emptyList(), media: List<NewsMedia> = emptyList(),
                     theses: List<Thesis> = emptyList()) =
        NewsItem(id, "R", "i", "#000000", title, script, bullets, keywords, "", media, "", theses)
    /**
     * Photo names are 16 repeated characters plus ".jpg", the form of thesis image names that
     * parse keeps; "bad.jpg" is dropped.
     */
    private fun photo(c: Char, lic: Boolean = true) = NewsMedia("photo", "$c".repeat(16) + ".jpg", "", "", "", lic)
    private fun chart(sym: String) = NewsMedia("chart", "", sym, "", "", true)
    private fun ep(date: String, vararg it: NewsItem) = NewsEpisode(date, "g", it.toList())

    @Test fun parseBuildsItemsMediaAndTheses() {
        val e = NewsLogic.parse("""{"date":"d","generated_at":"g","items":[{"script":" "},
            {"script":" Текст. ","bullets":[" a ",""],"source":{"name":"RBC"},
             "media":[{"kind":"photo","src":"a.jpg","license":"source"},{"kind":"chart","symbol":"BTC"}],
             "theses":[{"head":"Заголовок"},{"short":"Кратко"},{"notes":["x"]},
               {"short":"С","head":"Г","notes":[" n ",""],"images":["0123456789abcdef.jpg","bad.jpg"]}]}]}""")!!
        assertEquals("d" to "g", e.date to e.generatedAt)
        // The item with a blank script is skipped, so only one item remains.
        val it = e.items.single()
        // The kept item gets the id "n1" and the default rubric; the script is trimmed and the
        // source name is read from the nested object.
        assertEquals(listOf("n1", "НОВОСТИ", "Текст.", "RBC"), listOf(it.id, it.rubric, it.script, it.sourceName))
        assertEquals(listOf("a"), it.bullets)
        // License "source" gives false; a chart with no license gives true.
        assertEquals(listOf(false, true), it.media.map { m -> m.licensed })
        // A lone head or lone short fills both fields, a thesis with only notes is dropped, and
        // blank notes and badly named images are removed.
        assertEquals(listOf(Thesis("Заголовок", "Заголовок", listOf(), listOf()), Thesis("Кратко", "Кратко", listOf(), listOf()),
            Thesis("Г", "С", listOf("n"), listOf("0123456789abcdef.jpg"))), it.theses)
        // Null, blank, broken JSON, JSON without items, and items that are not objects all give
        // null.
        for (bad in listOf(null, " ", "{", "{}", """{"items":[{"script":""},7]}"""))
            assertNull(bad, NewsLogic.parse(bad))
    }

    @Test fun tokensGlueNumberGroupsAndDashes() {
        // Digit groups such as "1 250" stay one token, and the dash joins the preceding word.
        assertEquals(listOf("цена", "1 250", "руб —", "рост"), NewsLogic.tokens(" цена 1 250 руб — рост "))
        // "2500" is not a three-digit group, so it is not glued to "1" and two words are counted.
        assertEquals(2, NewsLogic.wordCount("1 2500"))
    }

    @Test fun chunksSplitSentencesThenLongOnesEvenly() {
        assertEquals(listOf("Один два.", "Три четыре!", "Пять?"), NewsLogic.chunks("Один два. Три\nчетыре! Пять?"))
        val long = (1..23).joinToString(" ") { "w$it" }
        // 23 words with a limit of 10 split evenly as 8, 8, 7 instead of 10, 10, 3.
        assertEquals(listOf(8, 8, 7), NewsLogic.chunks(long, 10).map { NewsLogic.wordCount(it) })
        // With a limit of 6, the splits fall after the comma and before the dash.
        assertEquals(listOf("a b c d,", "e f g h", "— i j k"), NewsLogic.chunks("a b c d, e f g h — i j k", 6))
    }

    @Test fun highlightsMergeKeywordAndNumberRanges() {
        // Ranges cover "BTC" (0..2), "5%" (4..5) and "$70 000" (9..15); the keyword "и" is not
        // marked.
        assertEquals(listOf(0..2, 4..5, 9..15), NewsLogic.highlights("BTC 5% и $70 000, рынок", listOf("btc", "и")))
        // Ranges are sorted, and overlapping or adjacent ones join: 0..3 and 4..6 become 0..6. The
        // empty range 5..4 disappears.
        assertEquals(listOf(0..6, 9..10), NewsLogic.merge(listOf(4..6, 0..3, 2..2, 5..4, 9..10)))
    }

    @Test fun timingFollowsReadingSpeedAndSpreadsBullets() {
        val ten = "a b c d e f g h i j"
        // Ten words take 4635 ms at 140, 2657 at 1000 and 10350 at 10; a single word still gets
        // 1600 ms.
        assertEquals(listOf(4635L, 2657L, 10350L, 1600L),
            listOf(NewsLogic.autoMs(ten, 140), NewsLogic.autoMs(ten, 1000), NewsLogic.autoMs(ten, 10), NewsLogic.autoMs("a", 140)))
        // 70 words give 30 s; three words give 5 s.
        assertEquals(30, NewsLogic.estSeconds(item(script = List(70) { "w" }.joinToString(" "))))
        assertEquals(5, NewsLogic.estSeconds(item(script = "a b c")))
        // The count grows from 1 to 3 over steps 0–4 and stays at 3 past the end.
        assertEquals(listOf(1, 2, 2, 3, 3, 3), listOf(0, 1, 2, 3, 4, 9).map { NewsLogic.bulletsShown(it, 5, 3) })
        assertEquals(0, NewsLogic.bulletsShown(0, 0, 3))
    }

    @Test fun pickAndPlansFollowIndexOrder() {
        // Five items default to the first two; a single item defaults to the first.
        assertEquals(setOf(0, 1) to setOf(0), NewsLogic.defaultPick(5) to NewsLogic.defaultPick(1))
        assertEquals(setOf(0), NewsLogic.toggle(setOf(0, 1), 1))
        assertEquals(setOf(0, 1, 2), NewsLogic.toggle(setOf(0, 1), 2))
        // A fourth index is not added when three are already picked.
        assertEquals(setOf(0, 1, 2), NewsLogic.toggle(setOf(0, 1, 2), 3))
        val items = listOf(item(script = "Раз. Два."), item(title = "Тема"), item(script = "Три. Четыре. Пять."))
        // Steps follow item index order, not pick order. Index 7 is out of range and skipped. Each
        // Step holds item, sentence and sentence count.
        assertEquals(listOf(Step(0, 0, 2), Step(0, 1, 2), Step(2, 0, 3), Step(2, 1, 3), Step(2, 2, 3)),
            NewsLogic.plan(items, listOf(2, 0, 7)))
        // planPoints also plans the title-only item 1, as one step.
        assertEquals(listOf(Step(1, 0, 1), Step(2, 0, 3), Step(2, 1, 3), Step(2, 2, 3)), NewsLogic.planPoints(items, listOf(2, 1, 9)))
        // Of the two steps shown, insertOn is true for the middle of three and false for the last.
        assertEquals(listOf(true, false), listOf(Step(0, 1, 3), Step(0, 2, 3)).map { NewsLogic.insertOn(it) })
    }

    @Test fun pointsPreferThesesThenDedupBullets() {
        // The point is cut at the first comma and given an ellipsis.
        assertEquals("a b c d e f g…", NewsLogic.shortPoint("a b c d e f g, h."))
        val nine = "один два три четыре пять шесть семь восемь девять десять"
        // A thesis short line is used before bullets. Ten words are cut to nine plus an ellipsis.
        assertEquals(listOf("один два три четыре пять шесть семь восемь девять…"),
            NewsLogic.points(item(bullets = listOf("Рост"), theses = listOf(Thesis("h", nine, listOf(), listOf())))))
        // "рост цен" is dropped as a near repeat of "Рост", "x" is dropped, the final period is
        // removed, and no keyword is added.
        assertEquals(listOf("Рост", "Падение рынка"),
            NewsLogic.points(item(bullets = listOf("Рост", "рост цен", "x", "Падение рынка."), keywords = listOf("нефть"))))
        // With only one bullet, a keyword is added with a capital letter.
        assertEquals(listOf("Рост", "Биткоин"), NewsLogic.points(item(bullets = listOf("Рост"), keywords = listOf("биткоин"))))
        // With no bullets, the script is split into two points.
        assertEquals(listOf("Биткоин вырос на пять процентов", "за сутки и обновил максимум"), NewsLogic.points(
            item(title = "T", script = "Биткоин вырос на пять процентов за сутки и обновил максимум.")))
        assertEquals(listOf("Заголовок"), NewsLogic.points(item(title = "Заголовок")))
        val many = listOf("нефть", "золото", "акции", "облигации", "валюта", "крипта", "индекс", "ставка")
        // Eight bullets are capped at six.
        assertEquals(many.take(6), NewsLogic.points(item(bullets = many)))
    }

    @Test fun bigNumberPrefersPercentAndDollar() {
        // A percentage is preferred over a plain number that appears later in the text.
        assertEquals("12%", NewsLogic.bigNumber("рост на 12% до 3 млрд"))
        assertEquals("$5", NewsLogic.bigNumber("$5 против 12345"))
        // Without "%" or "$", "2500" is chosen over "100".
        assertEquals("2500", NewsLogic.bigNumber("с 100 до 2500"))
        assertNull(NewsLogic.bigNumber("без чисел"))
    }

    @Test fun slidesOpenWithPhotoThenChartThenRotate() {
        val pU = photo('a', false); val pL = photo('b'); val c1 = chart("BTC")
        val it = item(media = listOf(chart(" "), pU, c1, NewsMedia("photo", "x.jpg", "", "", "", true), pL, chart("ETH")),
            theses = listOf(Thesis("h", "s", listOf(), listOf(pU.src, "c".repeat(16) + ".jpg", pL.src))))
        // The blank-symbol chart, the short-named photo and the second chart are not among the
        // visuals.
        assertEquals(listOf(c1, pL, pU), NewsLogic.visuals(it))
        assertEquals(listOf(pL, c1, pU), NewsLogic.slideOrder(it))
        fun s(i: Int, p: String) = NewsLogic.slideFor(it, i, p).let { x -> x.media ?: x.number }
        // Slides 0–2 walk the media and slide 3 shows the number; slide 4 is media again and slide
        // 5 is the number.
        assertEquals(listOf(pL, c1, pU, "12%"), (0..3).map { s(it, "рост 12%") })
        assertTrue(s(4, "рост 12%") is NewsMedia && s(5, "рост 12%") == "12%")
        assertEquals(pL, s(3, "без числа"))
        // The available filter rejects photos, so slide 0 falls to the chart.
        assertEquals(c1, NewsLogic.slideFor(it, 0, "", available = { m -> m.kind == "chart" }).media)
        val bare = item()
        assertEquals(NewsLogic.Slide("number", null, "12%"), NewsLogic.slideFor(bare, 4, "12%"))
        // An item with no media falls back to a number slide, or to an icon when there is no
        // number.
        assertEquals(NewsLogic.Slide("icon", null, null), NewsLogic.slideFor(bare, 0, "нет"))
        // Elapsed time picks the thesis image: 12000 ms and 7000 ms give different images, and −5
        // ms gives the same image as 12000 ms.
        assertEquals(listOf(pU, pL, pU), listOf(12000L, 7000L, -5L).map { t -> NewsLogic.thesisSlide(it, 0, t)!!.media })
        assertNull(NewsLogic.thesisSlide(it, 1, 0))
        // Thesis 1 does not exist, and a filter that rejects every image also gives null.
        assertNull(NewsLogic.thesisSlide(it, 0, 0) { false })
    }

    @Test fun parseColorReadsSixOrEightHexDigits() {
        // Six digits get alpha FF. Eight digits are read as ARGB, with "#" optional and
        // surrounding spaces ignored.
        assertEquals(0xFF3B82F6.toInt(), NewsLogic.parseColor("#3B82F6", 1))
        assertEquals(0x80FF0000.toInt(), NewsLogic.parseColor(" 80ff0000", 1))
        // Too few digits or non-hex characters return the fallback.
        assertEquals(listOf(1, 1), listOf("#123", "#GGGGGG").map { NewsLogic.parseColor(it, 1) })
    }

    @Test fun refreshPricesTakesFreshTextsOnlyOnSameDayAndShape() {
        val old = ep("d", item("a", "old", bullets = listOf("Рост", "Падение"), media = listOf(photo('b'))),
            item("b", "B", bullets = listOf("Раз", "Два")), item("c", "C"))
        val fresh = ep("d", item("a", "new", bullets = listOf("Рост цен", "Падение")),
            item("b", "B2", bullets = listOf("Раз", "Два", "Три")))
        // Item a keeps its bullet count, so its title and bullets are refreshed while its media
        // stays. Item b changed its bullet count and item c has no fresh match, so both stay as
        // they were.
        val m = NewsLogic.refreshPrices(old, fresh)
        assertEquals(listOf(old.items[0].copy(title = "new", bullets = listOf("Рост цен", "Падение")), old.items[1], old.items[2]), m.items)
        // A different date, or no fresh episode, returns the same old instance.
        assertSame(old, NewsLogic.refreshPrices(old, fresh.copy(date = "e")))
        assertSame(old, NewsLogic.refreshPrices(old, null))
    }

    @Test fun ageIsCountedInMoscowTime() {
        val now = Instant.parse("2024-05-01T11:30:00Z").toEpochMilli()
        // 11:30 UTC is 14:30 in Moscow. A stamp of 12:00:59 with a text prefix gives 150 minutes.
        assertEquals(150L, NewsLogic.ageMin("от 2024-05-01T12:00:59", now))
        // A time later than now gives 0.
        assertEquals(0L, NewsLogic.ageMin("2024-05-01 15:00", now))
        assertNull(NewsLogic.ageMin("вчера", now))
        assertEquals("12:34" to "", NewsLogic.hhmm("2024-05-01 12:34") to NewsLogic.hhmm("нет"))
        // Under 60 minutes the age is in minutes, up to 2879 it is in hours (47 h), and from 2880
        // it is in days.
        assertEquals(listOf("59 мин назад", "2 ч назад", "47 ч назад", "2 дн назад"),
            listOf(59L, 150L, 2879L, 2880L).map { NewsLogic.ageText(it) })
    }

    @Test fun newFirstPutsUnseenTitlesFirst() {
        val old = ep("d", item("o", "Рост BTC"))
        val fresh = ep("d", item("x", "Новое"), item("y", "рост — btc!"), item("z", "Ещё"))
        // Titles are compared ignoring case and punctuation: "рост — btc!" matches "Рост BTC" and
        // moves last. The ids of unseen items are returned.
        val (e, ids) = NewsLogic.newFirst(old, fresh)
        assertEquals(listOf("x", "z", "y") to setOf("x", "z"), e.items.map { it.id } to ids)
        // With no old episode, fresh is returned unchanged and no id is marked new.
        assertEquals(fresh to emptySet<String>(), NewsLogic.newFirst(null, fresh))
    }
}
