/*
 * Wraps an HTTP backend whose episode, refresh, tournament and photo requests all go through
 * open(), which adds the device and Telegram headers from remote. fetch, refresh and tourney share
 * one path: refuse when signedIn() is false, read the body from the input stream on 2xx or the
 * error stream otherwise, disconnect, then return a pair of result and message where an empty
 * message means success. Episodes are kept in a private file and photos in a cache directory.
 * closes uses a separate klines endpoint without auth headers and reports every failure as null.
 */
package com.pridenix.ltzapis

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

// Клиент бэкенда /ltz-news/: выпуск эфира, таблицы турнира, фото
// и часовые закрытия инструментов из /api/tv-klines.
internal class NewsRepo(private val ctx: Context) {

    /**
     * Written only by fetch after a successful parse, so a bad response never replaces the last
     * good episode.
     */
    private val cacheFile = File(ctx.filesDir, "news_episode.json")
    /**
     * Created at construction; it lives under cacheDir, so the system may clear it and photo()
     * will download again.
     */
    private val imgDir = File(ctx.cacheDir, "news_img").apply { mkdirs() }

    /**
     * A blank token blocks fetch, refresh and tourney before any request is sent.
     */
    fun signedIn(): Boolean = remote.tgToken.isNotBlank()

    // Последний сохранённый выпуск с диска.
    fun cached(): NewsEpisode? =
        NewsLogic.parse(try { cacheFile.readText() } catch (e: Exception) { null })

    /**
     * Only status 200 with a parseable body yields an episode; any other 2xx falls into the error
     * branch, e.g. 204 gives "Сервер ответил 204".
     */
    fun fetch(): Pair<NewsEpisode?, String> {
        if (!signedIn()) return null to "Сначала войдите через Telegram (аккаунт Ивана): " +
                "\uD83D\uDD34 Эфир → \uD83D\uDD11 Ключ → \u2708\uFE0F Через Telegram"
        val conn: HttpURLConnection
        val code: Int
        val body: String
        try {
            conn = open(API + "/episode")
            code = conn.responseCode
            // A missing error stream becomes an empty string, which makes JSONObject throw inside
            // runCatching and falls back to the status message.
            body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
        } catch (e: Exception) {
            Log.w("LTZapis", "news fetch", e); return null to "Нет связи с сервером"
        }
        return try {
            conn.disconnect()
            if (code == 200) {
                NewsLogic.parse(body)?.let { ep ->
                    try { cacheFile.writeText(body) } catch (_: Exception) {}
                    ep to ""
                } ?: (null to "Выпуск пустой")
            } else {
                // The server's "error" field is preferred; a blank or unparsable body falls back
                // to the status code.
                val err = runCatching { JSONObject(body).optString("error") }.getOrNull()
                null to (if (!err.isNullOrBlank()) err else "Сервер ответил $code")
            }
        } catch (e: Exception) {
            Log.w("LTZapis", "news fetch", e); null to "Нет связи с сервером"
        }
    }

    // start=true запускает обновление (/refresh), иначе запрашивает статус
    // (/refresh-status). Результат: (state, running, generated_at).
    fun refresh(start: Boolean): Pair<Triple<String, Boolean, String>?, String> {
        if (!signedIn()) return null to "Сначала войдите через Telegram"
        val conn: HttpURLConnection
        val code: Int
        val body: String
        try {
            conn = open(API + (if (start) "/refresh" else "/refresh-status"))
            code = conn.responseCode
            body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
        } catch (e: Exception) {
            Log.w("LTZapis", "news refresh", e); return null to "Нет связи с сервером"
        }
        return try {
            conn.disconnect()
            val json = runCatching { JSONObject(body) }.getOrNull()
            // Missing fields do not fail: optString gives "" and optBoolean gives false.
            if (code == 200 && json != null) {
                Triple(json.optString("state"),
                    json.optBoolean("running"),
                    json.optString("generated_at")) to ""
            } else {
                val err = json?.optString("error")
                null to (if (!err.isNullOrBlank()) err else "Сервер ответил $code")
            }
        } catch (e: Exception) {
            Log.w("LTZapis", "news refresh", e); null to "Нет связи с сервером"
        }
    }

    // Таблицы турнира: готовый JSON от /tournament.
    fun tourney(): Pair<TData?, String> {
        if (!signedIn()) return null to "Сначала войдите через Telegram (аккаунт Ивана): " +
                "\uD83D\uDD34 Эфир → \uD83D\uDD11 Ключ → \u2708\uFE0F Через Telegram"
        val conn: HttpURLConnection
        val code: Int
        val body: String
        try {
            conn = open(API + "/tournament")
            code = conn.responseCode
            body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
        } catch (e: Exception) {
            Log.w("LTZapis", "tourney fetch", e); return null to "Нет связи с сервером"
        }
        return try {
            conn.disconnect()
            if (code == 200) {
                val d = TourneyLogic.parse(body)
                // Unlike fetch, tournament data is not cached on disk.
                if (d != null) d to "" else (null to "нет данных")
            } else {
                val err = runCatching { JSONObject(body).optString("error") }.getOrNull()
                null to (if (!err.isNullOrBlank()) err else "Сервер ответил $code")
            }
        } catch (e: Exception) {
            Log.w("LTZapis", "tourney fetch", e); null to "Нет связи с сервером"
        }
    }

    // Фото по хеш-имени src (16 hex-символов + ".jpg") с собственным диск-кэшем;
    // декод с уменьшением в степень двойки, пока ширина не меньше maxW.
    fun photo(src: String, maxW: Int = 900): Bitmap? {
        // Only names of exactly 16 lowercase hex digits plus ".jpg" reach the file path and URL,
        // so no path separators can appear.
        if (!src.matches(Regex("^[0-9a-f]{16}\\.jpg$"))) return null
        val f = File(imgDir, src)
        // A zero-length file counts as missing and is downloaded again.
        if (!f.exists() || f.length() == 0L) {
            try {
                val conn = open("$API/img/$src")
                if (conn.responseCode != 200) { conn.disconnect(); return null }
                // Downloading into a ".part" file and renaming afterwards keeps a partial download
                // from appearing under the final name.
                val tmp = File(imgDir, "$src.part")
                conn.inputStream.use { inp -> tmp.outputStream().use { inp.copyTo(it) } }
                conn.disconnect()
                tmp.renameTo(f)
            } catch (e: Exception) { Log.w("LTZapis", "news img", e); return null }
        }
        return try {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.path, opts)
            var s = 1
            // Halves while the next step would still be at least maxW wide: with width 4000 and
            // maxW 900, s goes 1→2→4 and stops since 4000/8=500, giving a 1000-pixel-wide bitmap.
            // If the bounds decode fails, outWidth is -1 and s stays 1.
            while (opts.outWidth / (s * 2) >= maxW) s *= 2
            BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = s })
        } catch (e: Exception) { null }
    }

    // 72 часовых закрытия инструмента из /api/tv-klines.
    // null при любой ошибке или если свечей меньше двух.
    fun closes(symbol: String): FloatArray? {
        return try {
            // The symbol is URL-encoded, and this request carries neither the device nor the token
            // header, so it runs without signing in.
            val conn = URL("$KLINES?symbol=" +
                    URLEncoder.encode(symbol, "UTF-8") +
                    "&interval=1H&limit=72").openConnection() as HttpURLConnection
            conn.connectTimeout = 8000; conn.readTimeout = 10000
            conn.setRequestProperty("User-Agent", "LTZapis/1.18")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val arr = JSONObject(body).optJSONArray("candles")
            conn.disconnect()
            // A candle without "c" turns into NaN via optDouble instead of failing the whole
            // array.
            if (arr == null || arr.length() < 2) null
            else FloatArray(arr.length()) { arr.getJSONObject(it).optDouble("c").toFloat() }
        } catch (e: Exception) { null }
    }

    /**
     * Used by every request to API; useCaches=false keeps HTTP caches from serving stale episodes
     * or statuses.
     */
    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 15000
            useCaches = false
            setRequestProperty("User-Agent", "LTZapis/1.18")
            setRequestProperty("X-LTZ-Dev", remote.deviceId)
            setRequestProperty("X-LTZ-Tg", remote.tgToken)
        }

    /**
     * Supplies tgToken for signedIn() and the header values set in open().
     */
    private val remote = Remote(ctx)

    companion object {
        // Each endpoint path, such as "/episode" or "/img/<name>", is appended to this base.
        const val API = "https://news-host.example/api/ltz-news"
        const val KLINES = "https://terminal.news-host.example/api/tv-klines"
    }
}
