/*
 * Tracks recorded videos through review, all in one SharedPreferences file. remember queues a URI
 * in a JSON list, firstPending returns the newest undecided entry, and the mark methods move a URI
 * into the "uploaded", "uploading" or "kept" sets, dropping it from the queue where the decision
 * is final. listGallery lists the app's videos from MediaStore, with a file scan below Android 10,
 * and tags each one from those sets. URIs are compared as exact strings.
 */
package com.pridenix.ltzapis

import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Какие записи уже выгружены, а какие — новые, ещё ждут решения: загрузить или оставить локально.
 * Статусы хранятся в SharedPreferences.
 */
class ReviewStore(ctx: Context) {
    private val app = ctx.applicationContext
    /**
     * Keys: "pending" holds a JSON array of {uri,name,kind,ts}; "uploaded", "uploading" and "kept"
     * hold string sets of URIs.
     */
    private val prefs = app.getSharedPreferences("ltz_review", Context.MODE_PRIVATE)

    data class Rec(
        val uri: String,      // адрес файла (строка content:// или file://)
        val name: String,     // имя файла
        val kind: String,     // camera | screen
        val ts: Long,         // время записи, мс
        val size: Long,       // размер, байт
        val uploaded: Boolean,
        val uploading: Boolean,
        val kept: Boolean
    )

    /** Запомнить файл до решения «загрузить» или «оставить». */
    fun remember(uri: Uri, name: String, kind: String) {
        val u = uri.toString()
        val arr = pendingRaw()
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Any older entry for the same URI string is dropped, so remembering a file again
            // moves it to the end with a fresh ts instead of duplicating it.
            if (o.optString("uri") == u) continue
            out.put(o)
        }
        out.put(JSONObject().put("uri", u).put("name", name).put("kind", kind).put("ts", System.currentTimeMillis()))
        prefs.edit().putString("pending", out.toString()).apply()
    }

    /** Последний запомненный файл, что не выгружен, не выгружается и не помечен оставить. */
    fun firstPending(): Rec? {
        val arr = pendingRaw()
        // Walks from the end, newest remembered first: with entries A then B both undecided, B is
        // returned.
        for (i in arr.length() - 1 downTo 0) {
            val o = arr.optJSONObject(i) ?: continue
            val u = o.optString("uri")
            if (u.isBlank()) continue
            if (isUploaded(u) || isKept(u) || isUploading(u)) continue
            // Size is 0 and all flags are false because pending entries store no size and decided
            // URIs were skipped above.
            return Rec(u, o.optString("name", "запись.mp4"), o.optString("kind", "camera"), o.optLong("ts"), 0L, false, false, false)
        }
        return null
    }

    fun markUploaded(uri: Uri) = markUploaded(uri.toString())
    fun markUploaded(uri: String) {
        // Final state: also clears the uploading mark and the queue entry.
        addToSet("uploaded", uri); dropFromSet("uploading", uri); dropPending(uri)
    }

    fun markUploading(uri: Uri) = markUploading(uri.toString())
    fun markUploading(uri: String) {
        // Leaves the queue entry, which firstPending skips while the URI is in this set.
        addToSet("uploading", uri); dropFromSet("kept", uri)
    }

    fun markKept(uri: Uri) = markKept(uri.toString())
    fun markKept(uri: String) {
        addToSet("kept", uri); dropPending(uri)
    }

    /**
     * Each call reads the whole stored set through storedSet below.
     */
    fun isUploaded(uri: String) = storedSet("uploaded").contains(uri)
    fun isUploading(uri: String) = storedSet("uploading").contains(uri)
    fun isKept(uri: String) = storedSet("kept").contains(uri)

    /**
     * Свои записи из папки «LT Zapis» по дате добавления (свежие сверху).
     * Читаем MediaStore; на Android до 10 добираем обходом файлов в DCIM/LT Zapis.
     */
    fun listGallery(limit: Int = 30): List<Rec> {
        val out = ArrayList<Rec>()
        val seen = HashSet<String>()

        try {
            val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val cols = arrayListOf(
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.SIZE
            )
            if (Build.VERSION.SDK_INT >= 29) cols.add(MediaStore.Video.Media.RELATIVE_PATH)
            else @Suppress("DEPRECATION") cols.add(MediaStore.Video.Media.DATA)

            val selection: String
            val args: Array<String>
            if (Build.VERSION.SDK_INT >= 29) {
                // API 29+ matches any relative path containing the folder name; older versions
                // match the folder as an absolute path segment.
                selection = "${MediaStore.Video.Media.RELATIVE_PATH} LIKE ?"; args = arrayOf("%LT Zapis%")
            } else {
                @Suppress("DEPRECATION")
                selection = "${MediaStore.Video.Media.DATA} LIKE ?"; @Suppress("DEPRECATION")
                args = arrayOf("%/LT Zapis/%")
            }

            app.contentResolver.query(collection, cols.toTypedArray(), selection, args, "${MediaStore.Video.Media.DATE_ADDED} DESC")?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val nameCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val addCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
                val sizeCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                // До Android 10 обход файлов ниже сверяет file://-адреса, поэтому путь из DATA (он в
                // выборке только там) тоже идёт в seen.
                @Suppress("DEPRECATION") val dataCol = c.getColumnIndex(MediaStore.Video.Media.DATA)
                // moveToNext runs before the size check, so reading stops once limit rows are
                // added.
                while (c.moveToNext() && out.size < limit) {
                    val u = ContentUris.withAppendedId(collection, c.getLong(idCol)).toString()
                    val name = c.getString(nameCol) ?: "запись.mp4"
                    seen.add(u)
                    if (dataCol >= 0) c.getString(dataCol)?.let { seen.add(Uri.fromFile(File(it)).toString()) }
                    // DATE_ADDED is in seconds, so multiplying by 1000 gives ms to match ts from
                    // remember, e.g. 1700 s becomes 1700000 ms.
                    out.add(Rec(u, name, kindOf(name), c.getLong(addCol) * 1000L, c.getLong(sizeCol),
                        isUploaded(u), isUploading(u), isKept(u)))
                }
            }
        } catch (_: Exception) { /* ошибку MediaStore пропускаем */ }

        // Запасной ход для Android до 10 — файлы в DCIM/LT Zapis, кроме уже найденных.
        if (Build.VERSION.SDK_INT < 29 && out.size < limit) {
            try {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "LT Zapis")
                // Newest-modified first; a missing folder gives a null listing and adds nothing.
                dir.listFiles()?.sortedByDescending { it.lastModified() }?.forEach { f ->
                    if (out.size >= limit || !f.isFile || !f.name.endsWith(".mp4", true)) return@forEach
                    val u = Uri.fromFile(f).toString()
                    if (seen.contains(u)) return@forEach
                    out.add(Rec(u, f.name, kindOf(f.name), f.lastModified(), f.length(),
                        isUploaded(u), isUploading(u), isKept(u)))
                }
            } catch (_: Exception) { }
        }
        // Exceptions from either pass are swallowed, so the list may be partial or empty.
        return out
    }

    /**
     * Substring test on the lowercased name: "SCR_01.mp4" gives screen and "VID_01.mp4" gives
     * camera; any name containing "scr", such as "describe.mp4", also counts as screen.
     */
    private fun kindOf(name: String): String {
        val n = name.lowercase()
        return if (n.contains("screen") || n.contains("scr") || n.contains("overlay")) "screen" else "camera"
    }

    private fun pendingRaw(): JSONArray {
        // A missing key parses "[]"; unparsable stored text yields an empty array instead of
        // throwing.
        return try { JSONArray(prefs.getString("pending", "[]")) } catch (_: Exception) { JSONArray() }
    }
    private fun dropPending(uri: String) {
        val arr = pendingRaw(); val out = JSONArray()
        for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; if (o.optString("uri") != uri) out.put(o) }
        prefs.edit().putString("pending", out.toString()).apply()
    }
    /**
     * A null from prefs becomes an empty set.
     */
    private fun storedSet(key: String): Set<String> = prefs.getStringSet(key, emptySet()) ?: emptySet()
    /**
     * Stores a newly built set instead of modifying the one prefs returned.
     */
    private fun addToSet(key: String, uri: String) { prefs.edit().putStringSet(key, (storedSet(key) + uri).toMutableSet()).apply() }
    private fun dropFromSet(key: String, uri: String) { val set = storedSet(key).toMutableSet(); set.remove(uri); prefs.edit().putStringSet(key, set).apply() }
}
