/*
 * Turns a JSON news feed into a NewsEpisode and prepares its stories for timed, slide-based
 * playback. parse builds items, media and theses; tokens, chunks and points break a story into
 * short on-screen pieces, and plan or planPoints flatten the picked stories into Step lists that
 * the player walks through. For each step, autoMs, bulletsShown, highlights and
 * slideFor/thesisSlide give duration, progress, emphasis and visuals. refreshPrices and newFirst
 * combine a newly fetched episode with the one already held, while ageMin, hhmm and ageText
 * describe how old it is.
 */
package com.pridenix.ltzapis

import org.json.JSONObject

object NewsLogic {
    const val INSERT_MS = 2600L
    const val MAX_WORDS = 10
    const val MAX_PICK = 3
    const val DEF_WPM = 140
    const val CAM_FRAC = 0.52f
    const val STALE_MIN = 60L
    const val MAX_POINTS = 6
    const val POINT_MAX_WORDS = 7
    const val THESIS_IMG_MS = 5000L

    /**
     * Returns the trimmed non-empty strings of array k; a missing key or non-array value gives an
     * empty list.
     */
    private fun strs(o: JSONObject, k: String): List<String> {
        val a = o.optJSONArray(k) ?: return emptyList()
        return (0 until a.length()).map { a.optString(it, "").trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Returns null for blank input, unparseable JSON, a missing "items" array, or when no item has
     * a non-empty script. Any exception yields null rather than a partial episode.
     */
    fun parse(raw: String?): NewsEpisode? {
        if (raw.isNullOrBlank()) return null
        return try {
            val root = JSONObject(raw)
            val arr = root.optJSONArray("items") ?: return null
            val items = ArrayList<NewsItem>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val script = o.optString("script", "").trim()
                if (script.isEmpty()) continue
                val media = ArrayList<NewsMedia>()
                val ma = o.optJSONArray("media")
                if (ma != null) for (j in 0 until ma.length()) {
                    val m = ma.optJSONObject(j) ?: continue
                    // licensed is true for every license value except exactly "source", including
                    // a missing one.
                    media.add(
                        NewsMedia(
                            m.optString("kind", ""),
                            m.optString("src", ""),
                            m.optString("symbol", ""),
                            m.optString("credit", ""),
                            m.optString("title", ""),
                            m.optString("license", "") != "source",
                        )
                    )
                }
                val theses = ArrayList<Thesis>()
                val ta = o.optJSONArray("theses")
                if (ta != null) for (j in 0 until ta.length()) {
                    val t = ta.optJSONObject(j) ?: continue
                    // short falls back to head and head falls back to short, so one of them is
                    // enough; a thesis with neither is dropped.
                    val short = t.optString("short", "").trim()
                        .ifEmpty { t.optString("head", "").trim() }
                    if (short.isEmpty()) continue
                    val head = t.optString("head", short).trim().ifEmpty { short }
                    theses.add(
                        Thesis(
                            head, short, strs(t, "notes"),
                            strs(t, "images").filter { it.matches(Regex("^[0-9a-f]{16}\\.jpg$")) },
                        )
                    )
                }
                // The default id uses the raw array index, so skipped entries leave gaps such as
                // n0, n2.
                items.add(
                    NewsItem(
                        id = o.optString("id", "n$i"),
                        rubric = o.optString("rubric", "НОВОСТИ"),
                        icon = o.optString("icon", "📰"),
                        color = o.optString("color", "#3B82F6"),
                        title = o.optString("title", ""),
                        script = script,
                        bullets = strs(o, "bullets"),
                        keywords = strs(o, "keywords"),
                        coin = o.optString("coin", ""),
                        media = media,
                        sourceName = o.optJSONObject("source")?.optString("name", "") ?: "",
                        theses = theses,
                    )
                )
            }
            if (items.isEmpty()) null
            else NewsEpisode(root.optString("date", ""), root.optString("generated_at", ""), items)
        } catch (e: Exception) { null }
    }

    /**
     * Splits on whitespace, then glues a token onto the previous one when the previous ends in a
     * digit and this one starts with exactly three digits, or when it is a lone dash. Example:
     * "цена 1 250 руб — рост" gives ["цена", "1 250", "руб —", "рост"], so number groups count as
     * one word.
     */
    fun tokens(s: String): List<String> {
        val t = s.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val out = ArrayList<String>()
        for (w in t) {
            val last = out.lastOrNull()
            val glue = last != null &&
                ((last.contains(Regex("\\d$")) && w.contains(Regex("^\\d{3}([^\\d]|$)"))) ||
                    w == "—" || w == "–" || w == "-")
            if (glue) out[out.size - 1] = "$last $w" else out.add(w)
        }
        return out
    }

    fun wordCount(s: String): Int = tokens(s).size

    /**
     * Splits into sentences after . ! ? or … followed by space. A sentence over maxWords is cut
     * after , ; : or before "— ", and the pieces are packed greedily up to maxWords, with each
     * packed buffer evened out by splitEven.
     */
    fun chunks(script: String, maxWords: Int = MAX_WORDS): List<String> {
        val sentences = script.replace('\n', ' ')
            .split(Regex("(?<=[.!?…])\\s+"))
            .map { it.trim() }.filter { it.isNotEmpty() }
        val out = ArrayList<String>()
        for (s in sentences) {
            if (wordCount(s) <= maxWords) { out.add(s); continue }
            val parts = s.split(Regex("(?<=[,;:])\\s+|\\s+(?=— )")).map { it.trim() }.filter { it.isNotEmpty() }
            var buf = ""
            for (p in parts) {
                val cand = if (buf.isEmpty()) p else "$buf $p"
                // The buf.isNotEmpty check lets one oversized piece enter buf alone, so splitEven
                // can divide it afterwards.
                if (buf.isNotEmpty() && wordCount(cand) > maxWords) { out.addAll(splitEven(buf, maxWords)); buf = p }
                else buf = cand
            }
            if (buf.isNotEmpty()) out.addAll(splitEven(buf, maxWords))
        }
        return out
    }

    /**
     * Uses the fewest pieces allowed, n = ceil(size/max), and near-equal sizes, per =
     * ceil(size/n). Example: 23 tokens with max 10 give n=3, per=8, so pieces of 8, 8 and 7.
     */
    private fun splitEven(s: String, maxWords: Int): List<String> {
        val w = tokens(s)
        if (w.size <= maxWords) return listOf(s)
        val n = (w.size + maxWords - 1) / maxWords
        val per = (w.size + n - 1) / n
        return w.chunked(per).map { it.joinToString(" ") }
    }

    /**
     * Returns character ranges in chunk: case-insensitive keyword hits (keywords under 2 chars are
     * ignored) plus numbers with an optional currency sign and unit. Overlapping or touching
     * ranges are merged.
     */
    fun highlights(chunk: String, keywords: List<String>): List<IntRange> {
        val r = ArrayList<IntRange>()
        val low = chunk.lowercase()
        for (kw in keywords) {
            if (kw.length < 2) continue
            var idx = low.indexOf(kw.lowercase(), 0)
            // The search resumes after each hit, so overlapping repeats of one keyword are not
            // counted.
            while (idx >= 0) { r.add(idx until idx + kw.length); idx = low.indexOf(kw.lowercase(), idx + kw.length) }
        }
        val num = Regex("[$€₽]?\\d[\\d\\s.,]*\\d*\\s?(%|млрд|млн|трлн|тыс\\.?|ГВт|мВт|нс)?")
        for (m in num.findAll(chunk)) {
            // Trailing spaces, commas and dots picked up by the number pattern are trimmed off,
            // and only the remaining length is highlighted.
            val v = m.value.trimEnd(' ', ',', '.')
            if (v.any { it.isDigit() }) r.add(m.range.first until m.range.first + v.length)
        }
        return merge(r)
    }

    /**
     * Drops empty ranges, sorts by start and joins ranges that overlap or touch. Example: 0..3 and
     * 4..6 become 0..6.
     */
    fun merge(r: List<IntRange>): List<IntRange> {
        val s = r.filter { !it.isEmpty() }.sortedBy { it.first }
        val out = ArrayList<IntRange>()
        for (x in s) {
            val last = out.lastOrNull()
            if (last != null && x.first <= last.last + 1) out[out.size - 1] = last.first..maxOf(last.last, x.last)
            else out.add(x)
        }
        return out
    }

    /**
     * wpm is clamped to 60..260. Example: 10 words at 140 give 600000/140 = 4285, plus 350 = 4635
     * ms; the result is never below 1600.
     */
    fun autoMs(chunk: String, wpm: Int): Long {
        val w = wpm.coerceIn(60, 260)
        return maxOf(1600, wordCount(chunk) * 60000L / w + 350)
    }

    /**
     * Returns ceil((idx+1)*bullets/n), capped at bullets. Example: 3 bullets over 5 chunks show 1
     * at idx 0, 2 at idx 2 and 3 at idx 4.
     */
    fun bulletsShown(idx: Int, n: Int, bullets: Int): Int {
        if (bullets <= 0 || n <= 0) return 0
        return minOf(bullets, ((idx + 1) * bullets + n - 1) / n)
    }

    /**
     * Keeps at most one chart that has a symbol, then photos whose src is 16 hex chars plus .jpg,
     * with licensed photos before unlicensed ones.
     */
    fun visuals(it: NewsItem): List<NewsMedia> {
        val charts = it.media.filter { it.kind == "chart" && it.symbol.isNotBlank() }.take(1)
        val photos = it.media.filter { it.kind == "photo" && it.src.matches(Regex("^[0-9a-f]{16}\\.jpg$")) }
        return charts + photos.filter { it.licensed } + photos.filter { !it.licensed }
    }

    /**
     * Example: 70 words at 140 wpm give 30 s; the result is never under 5.
     */
    fun estSeconds(it: NewsItem, wpm: Int = DEF_WPM): Int =
        maxOf(5, wordCount(it.script) * 60 / wpm.coerceIn(60, 260))

    fun defaultPick(n: Int): Set<Int> = (0 until minOf(2, n)).toSet()

    /**
     * Removes i if it is selected; otherwise adds it only while fewer than MAX_PICK are chosen,
     * else returns sel unchanged.
     */
    fun toggle(sel: Set<Int>, i: Int): Set<Int> =
        when { i in sel -> sel - i; sel.size >= MAX_PICK -> sel; else -> sel + i }

    /**
     * chunk is the piece index within the item and total is that item's piece count.
     */
    data class Step(val item: Int, val chunk: Int, val total: Int)

    /**
     * Picked stories play in ascending index order whatever the pick order, and out-of-range
     * indices are skipped.
     */
    fun plan(items: List<NewsItem>, pick: Collection<Int>): List<Step> {
        val out = ArrayList<Step>()
        for (i in pick.sorted()) {
            val it = items.getOrNull(i) ?: continue
            val ch = chunks(it.script)
            for (c in ch.indices) out.add(Step(i, c, ch.size))
        }
        return out
    }

    /**
     * Lowercases the text and turns every run of anything but letters, digits, % and $ into one
     * space; used only for duplicate checks.
     */
    private fun norm(s: String): String =
        s.lowercase().replace(Regex("[^\\p{L}\\p{N}%$]+"), " ").trim()

    // короткий тезис: больше max слов → первые max + «…»
    fun shortPoint(s: String, max: Int = POINT_MAX_WORDS): String {
        // Counting uses tokens, so a glued "1 250" is one word; the 9-word form is used for
        // theses.
        val t = tokens(s.trim().trimEnd('.', ';', ','))
        return if (t.size <= max) t.joinToString(" ")
        else t.take(max).joinToString(" ").trimEnd(',', ':', '—', '–', '-', ' ') + "…"
    }

    /**
     * Thesis short texts win outright, with no dedup or MAX_POINTS cap. Otherwise candidates come
     * from bullets, then capitalised keywords, then the first four 7-word script chunks, then the
     * title, each later source used only while fewer than two points exist.
     */
    fun points(it: NewsItem): List<String> {
        if (it.theses.isNotEmpty())
            return it.theses.map { shortPoint(it.short, 9) }
        val out = ArrayList<String>()
        fun add(x: String) {
            val c = shortPoint(x)
            val k = norm(c)
            if (k.length < 2 || out.size >= MAX_POINTS) return
            // Containment in either direction counts as a duplicate, so after "Рост" a later "рост
            // цен" is rejected.
            if (out.any { val o = norm(it); o == k || o.contains(k) || k.contains(o) }) return
            out.add(c)
        }
        for (b in it.bullets) add(b)
        if (out.size < 2) for (kw in it.keywords) add(kw.replaceFirstChar { it.uppercase() })
        if (out.size < 2) for (ch in chunks(it.script, POINT_MAX_WORDS).take(4)) add(ch)
        if (out.isEmpty()) add(it.title)
        return out
    }

    // шаги по тезисам выбранных сюжетов
    fun planPoints(items: List<NewsItem>, pick: Collection<Int>): List<Step> {
        val out = ArrayList<Step>()
        for (i in pick.sorted()) {
            val it = items.getOrNull(i) ?: continue
            // Step.chunk here is a point index, so rendering must rebuild points from the same
            // item data.
            val pts = points(it)
            for (p in pts.indices) out.add(Step(i, p, pts.size))
        }
        return out
    }

    data class Slide(val kind: String, val media: NewsMedia?, val number: String?)

    /**
     * Scores each number found as its length plus 100 if it has % or $. Example: "рост на 12% до 3
     * млрд" yields "12%" (103) and "3 млрд" (6), so "12%" is returned.
     */
    fun bigNumber(s: String): String? {
        val ms = Regex("[−+\\-]?[$€₽]?\\d[\\d .,]*\\d?\\s?(%|млрд|млн|трлн|тыс\\.?|ГВт)?")
            .findAll(s).map { it.value.trim().trimEnd(',', '.', ' ') }
            .filter { it.any(Char::isDigit) }.toList()
        return ms.maxByOrNull { (if (it.contains('%') || it.contains('$')) 100 else 0) + it.length }
    }

    // порядок: 1 фото · чарт(ы) · остальные фото
    fun slideOrder(it: NewsItem): List<NewsMedia> {
        // Because visuals lists licensed photos first, the opening slide is a licensed photo
        // whenever one exists.
        val v = visuals(it)
        val charts = v.filter { it.kind == "chart" }
        val photos = v.filter { it.kind != "chart" }
        val out = ArrayList<NewsMedia>()
        if (photos.isNotEmpty()) out.add(photos[0])
        out.addAll(charts)
        out.addAll(photos.drop(1))
        return out
    }

    // экран тезиса: карусель по его images ротируется по времени; null, если доступных нет
    fun thesisSlide(it: NewsItem, idx: Int, tMs: Long,
                    available: (NewsMedia) -> Boolean = { true }): Slide? {
        val t = it.theses.getOrNull(idx) ?: return null
        // Image names are resolved against the item's media by src; names without matching media
        // are dropped.
        val mine = t.images.mapNotNull { src -> it.media.find { it.src == src } }
            .filter(available)
        if (mine.isEmpty()) return null
        // Negative time counts as 0, and the image changes every THESIS_IMG_MS. Example: tMs 12000
        // with 2 images gives 12000/5000 = 2, 2 % 2 = 0, so the first image.
        val k = ((maxOf(tMs, 0L) / THESIS_IMG_MS) % mine.size).toInt()
        val m = mine[k]
        return Slide(m.kind, m, null)
    }

    // слайд по idx: медиа по порядку, затем большое число вперемешку с медиа по кругу;
    // без медиа и числа — иконка
    fun slideFor(it: NewsItem, idx: Int, point: String,
                 available: (NewsMedia) -> Boolean = { true }): Slide {
        val seq = slideOrder(it).filter(available)
        val num = bigNumber(point)
        return when {
            idx < seq.size -> Slide(seq[idx].kind, seq[idx], null)
            num != null && ((idx - seq.size) % 2 == 0 || seq.isEmpty()) ->
                Slide("number", null, num)
            seq.isNotEmpty() -> {
                val m = seq[idx % seq.size]
                Slide(m.kind, m, null)
            }
            else -> Slide(if (num != null) "number" else "icon", null, num)
        }
    }

    /**
     * True for odd piece indices, i.e. every second step of an item.
     */
    fun insertOn(step: Step): Boolean = step.chunk % 2 == 1

    /**
     * Six hex digits get an opaque FF alpha (example: "#3B82F6" gives 0xFF3B82F6), eight are read
     * as ARGB, and any other length or bad hex returns def.
     */
    fun parseColor(s: String, def: Int): Int = try {
        val h = s.trim().removePrefix("#")
        when (h.length) { 6 -> (0xFF000000 or h.toLong(16)).toInt(); 8 -> h.toLong(16).toInt(); else -> def }
    } catch (e: Exception) { def }

    // тот же день: подставляем свежие тексты сюжетов,
    // но только если число пунктов не изменилось
    fun refreshPrices(old: NewsEpisode, fresh: NewsEpisode?): NewsEpisode {
        // Items are matched by id; old items missing from fresh stay as they were, and media,
        // rubric, icon, color and coin always come from old.
        if (fresh == null || fresh.date != old.date) return old
        val byId = fresh.items.associateBy { it.id }
        val merged = old.items.map { o ->
            val f = byId[o.id] ?: return@map o
            if (points(f).size != points(o).size) o
            else o.copy(title = f.title, script = f.script, bullets = f.bullets,
                keywords = f.keywords, sourceName = f.sourceName,
                theses = if (f.theses.size == o.theses.size) f.theses else o.theses)
        }
        return old.copy(items = merged)
    }

    // свежесть эпизода: «yyyy-MM-dd HH:mm» по МСК → минут назад
    fun ageMin(generatedAt: String, nowMs: Long): Long? {
        // Only the first date-time match counts and any surrounding text is ignored; seconds are
        // taken as zero, and future times clamp to 0.
        val m = Regex("(\\d{4})-(\\d{2})-(\\d{2})[ T](\\d{2}):(\\d{2})").find(generatedAt) ?: return null
        val (y, mo, d, h, mi) = m.destructured
        val cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Europe/Moscow"))
        cal.clear()
        cal.set(y.toInt(), mo.toInt() - 1, d.toInt(), h.toInt(), mi.toInt(), 0)
        return ((nowMs - cal.timeInMillis) / 60000).coerceAtLeast(0)
    }
    /**
     * Returns the first HH:MM-shaped text, or "" when there is none.
     */
    fun hhmm(generatedAt: String): String =
        Regex("(\\d{2}:\\d{2})").find(generatedAt)?.value ?: ""
    /**
     * Example: 150 gives "2 ч назад" and 3000 gives "2 дн назад", since whole days start at 48
     * hours.
     */
    fun ageText(min: Long): String = when {
        min < 60 -> "$min мин назад"
        min < 60 * 48 -> "${min / 60} ч назад"
        else -> "${min / 1440} дн назад"
    }

    private fun key(it: NewsItem) =
        it.title.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    // «свежее первым»: сюжеты, которых не было в старом эпизоде (по заголовку),
    // ставятся в начало; их id возвращаются для пометки
    fun newFirst(old: NewsEpisode?, fresh: NewsEpisode): Pair<NewsEpisode, Set<String>> {
        // Stories match by normalised title rather than id; partition keeps the feed order inside
        // the new and seen groups.
        if (old == null) return fresh to emptySet()
        val prev = old.items.map { key(it) }.toSet()
        val (nw, seen) = fresh.items.partition { key(it) !in prev }
        return fresh.copy(items = nw + seen) to nw.map { it.id }.toSet()
    }
}
