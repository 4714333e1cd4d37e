/*
 * Talks to a remote config endpoint and an activation server over HttpURLConnection. Local state
 * lives in the ltz_remote SharedPreferences, and the last good config is kept in a file. Every
 * server call follows one pattern: common() builds the device fields, one named field is added,
 * http posts the result, and the reply is parsed into a JSONObject or null. Every network method
 * blocks, so each belongs on a background thread. recheckPro reads the pro flags stored here, so
 * pro and proCode must be set before it can do anything.
 */
package com.pridenix.ltzapis

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

// HTTP к remote-config и серверу активации/PRO/токена. Без внешних зависимостей.
// При неудаче — null.
class Remote(ctx: Context) {

    companion object {
        const val TAG = "LTZapis"
        // Адрес remote-config.
        const val CONFIG_URL = "https://app-config.example/apps/lt-zapis-config.json"
    }

    private val prefs = ctx.getSharedPreferences("ltz_remote", Context.MODE_PRIVATE)
    private val cacheFile = File(ctx.filesDir, "remote_config.json")

    // Стабильный id телефона: ANDROID_ID, фоллбек — uuid; сохраняется в prefs.
    val deviceId: String = prefs.getString("dev", null) ?: run {
        // Reading ANDROID_ID is guarded, so a failure falls back to a random id instead of
        // throwing.
        val aid = try { Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) } catch (_: Exception) { null }
        // A blank id, or one equal to the listed value, is replaced by a random UUID without
        // dashes. The prefixes a- and u- record which source was used.
        val v = if (aid.isNullOrBlank() || aid == "9774d56d682e549c") "u-" + UUID.randomUUID().toString().replace("-", "")
                else "a-$aid"
        // The id is stored once, so later instances read the same id from prefs instead of making
        // a new one.
        prefs.edit().putString("dev", v).apply(); v
    }

    // ── конфиг ──────────────────────────────────────────────────────────────
    fun cached(): AppConfig = AppConfig.parse(try { cacheFile.readText() } catch (_: Exception) { null })
        ?: AppConfig()

    // Блокирующий — звать только с фонового потока.
    fun fetchConfig(): AppConfig? {
        // t меняется раз в минуту, чтобы обходить кэш.
        val url = "$CONFIG_URL?v=22&t=${System.currentTimeMillis() / 60_000}"
        val body = http("GET", url, null) ?: return null
        // The cache is written only after parse succeeds, so a reply that fails to parse never
        // replaces the stored config. Write errors are ignored.
        val cfg = AppConfig.parse(body) ?: return null
        try { cacheFile.writeText(body) } catch (_: Exception) { }
        return cfg
    }

    // ── состояние ───────────────────────────────────────────────────────────
    var pro: Boolean
        get() = prefs.getBoolean("pro", false)
        set(v) = prefs.edit().putBoolean("pro", v).apply()
    var proCode: String
        get() = prefs.getString("pro_code", "") ?: ""
        set(v) = prefs.edit().putString("pro_code", v).apply()
    var lastProCheck: Long
        get() = prefs.getLong("pro_chk", 0)
        set(v) = prefs.edit().putLong("pro_chk", v).apply()
    var tgToken: String
        get() = prefs.getString("tg_token", "") ?: ""
        set(v) = prefs.edit().putString("tg_token", v).apply()
    var tgName: String
        get() = prefs.getString("tg_name", "") ?: ""
        set(v) = prefs.edit().putString("tg_name", v).apply()

    // Версия мягкого обновления, о которой уже сообщили.
    var seenSoftUpdate: Int
        get() = prefs.getInt("soft_upd", 0)
        set(v) = prefs.edit().putInt("soft_upd", v).apply()

    // Метка уже показанного объявления.
    var seenAnnouncement: String
        get() = prefs.getString("ann", "") ?: ""
        set(v) = prefs.edit().putString("ann", v).apply()

    // Показано ли предложение связать Telegram.
    var tgPromptShown: Boolean
        get() = prefs.getBoolean("tg_prompt", false)
        set(v) = prefs.edit().putBoolean("tg_prompt", v).apply()

    // ── сервер ──────────────────────────────────────────────────────────────
    private fun base(c: AppConfig) = c.apiBase

    /**
     * A new object is built on every call, so fields added for one request never carry into
     * another.
     */
    private fun common(): JSONObject = JSONObject()
        .put("device_id", deviceId)
        .put("app_version", "1.18")
        .put("version_code", 22)
        .put("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
        .put("tg_token", tgToken)

    /**
     * Returns null on transport failure, on a non-JSON reply, or on a body that JSONObject cannot
     * parse.
     */
    fun activate(c: AppConfig, code: String): JSONObject? =
        http("POST", "${base(c)}/activate", common().put("code", code).toString())?.let { runCatching { JSONObject(it) }.getOrNull() }

    // PRO просрочен или отозван сервером → pro=false.
    // На сетевом сбое pro не трогаем.
    fun recheckPro(c: AppConfig) {
        // Nothing is sent unless PRO is on and a code is stored.
        if (!pro || proCode.isBlank()) return
        // A null reply leaves pro and lastProCheck unchanged. Any JSON body, including one from a
        // 4xx reply, counts as an answer for ConfigLogic.keepPro.
        val body = http("POST", "${base(c)}/check", common().put("code", proCode).toString()) ?: return
        lastProCheck = System.currentTimeMillis()
        if (!ConfigLogic.keepPro(body)) { pro = false; Log.i(TAG, "pro revoked by server") }
    }

    /**
     * The reply is discarded, and the request body reports the current pro flag.
     */
    fun ping(c: AppConfig) { http("POST", "${base(c)}/ping", common().put("pro", pro).toString()) }

    fun tgStart(c: AppConfig): JSONObject? =
        http("POST", "${base(c)}/tg-start", common().toString())?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun tgStatus(c: AppConfig): JSONObject? =
        http("POST", "${base(c)}/tg-status", common().toString())?.let { runCatching { JSONObject(it) }.getOrNull() }

    // Токен live-сессии от сервера; null при сбое.
    fun liveToken(c: AppConfig): JSONObject? =
        http("POST", "${base(c)}/live-token", common().toString())?.let { runCatching { JSONObject(it) }.getOrNull() }

    // Текст суфлёра с сервера.
    fun prompterText(c: AppConfig): JSONObject? =
        http("POST", "${base(c)}/prompter", common().toString())?.let { runCatching { JSONObject(it) }.getOrNull() }

    // ── транспорт ───────────────────────────────────────────────────────────
    // body != null → POST json. Принимается ответ 2xx–4xx, начинающийся с «{»
    // (тело ошибки тоже читается); иначе и при сбоях транспорта → null.
    private fun http(method: String, url: String, body: String?): String? = try {
        val con = URL(url).openConnection() as HttpURLConnection
        // These timeouts bound how long the calling thread is blocked: up to 8 s to connect and 10
        // s for each read.
        con.connectTimeout = 8_000
        con.readTimeout = 10_000
        con.requestMethod = method
        con.useCaches = false
        con.setRequestProperty("User-Agent", "LTZapis/1.18")
        con.setRequestProperty("Accept", "application/json")
        if (body != null) {
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            con.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val code = con.responseCode
        // Non-2xx replies are read from errorStream, which can be null and then leaves text null.
        val stream = if (code in 200..299) con.inputStream else con.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }
        con.disconnect()
        // For example, a 404 with a JSON body is returned, while a 500 reply or an HTML page gives
        // null.
        if (code !in 200..499 || text == null || !text.trimStart().startsWith("{"))
            null
        else text
    } catch (e: Exception) {
        // Any exception, including a malformed URL or a timeout, is logged and turned into null.
        Log.w(TAG, "http $method $url: ${e.message}")
        null
    }
}
