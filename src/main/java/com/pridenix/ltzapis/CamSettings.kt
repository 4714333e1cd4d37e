package com.pridenix.ltzapis

import android.content.Context

/** Настройки камеры и выгрузки (SharedPreferences). */
class CamSettings(
    ctx: Context,
) {
    private val prefs = ctx.applicationContext.getSharedPreferences("ltz_cam", Context.MODE_PRIVATE)

    /** Компенсация экспозиции в EV. */
    var ev: Float
        get() = prefs.getFloat("ev", 0f)
        set(v) {
            prefs.edit().putFloat("ev", v).apply()
        }

    /** Авто-выгрузка отключена: геттер всегда отдаёт false, сеттер сохраняет false. */
    var autoUpload: Boolean
        get() = false
        set(v) {
            prefs.edit().putBoolean("auto_upload", false).apply()
        }

    /** Только Wi‑Fi. */
    var wifiOnly: Boolean
        get() = prefs.getBoolean("wifi_only", false)
        set(v) {
            prefs.edit().putBoolean("wifi_only", v).apply()
        }

    /** Последний статус выгрузки (не длиннее 200 символов). */
    var lastStatus: String
        get() = prefs.getString("up_status", "") ?: ""
        set(v) {
            prefs.edit().putString("up_status", v.take(200)).apply()
        }

    // Кэш sha по ключу (хранится с префиксом «sha|»).
    fun shaCache(key: String): String = prefs.getString("sha|$key", "") ?: ""

    fun putShaCache(key: String, sha: String) {
        prefs.edit().putString("sha|$key", sha).apply()
    }

    fun dropShaCache(key: String) {
        prefs.edit().remove("sha|$key").apply()
    }
}
