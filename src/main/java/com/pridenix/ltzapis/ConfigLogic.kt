package com.pridenix.ltzapis

import java.util.Locale
import org.json.JSONObject

/**
 * Логика поверх конфига в одном месте: что за «гейт», когда показывать водяной знак
 * (только free), когда рекламу (только free) + как нормализовать код активации.
 */
object ConfigLogic {
    /**
     * Решение гейта. [versionCode] — версия приложения; [seenSoftUpdate] — версия мягкого
     * обновления, о которой уже сообщали (повторно не предлагается).
     */
    fun gate(c: AppConfig, versionCode: Int, seenSoftUpdate: Int = 0): Gate = when {
        !c.enabled -> Gate.KILLED
        c.minVersionCode > versionCode -> Gate.FORCE_UPDATE
        c.latestVersionCode > versionCode && c.latestVersionCode != seenSoftUpdate -> Gate.SOFT_UPDATE
        else -> Gate.OK
    }

    /** Водяной знак: только у free, только если заполнен в конфиге. */
    fun watermark(c: AppConfig, pro: Boolean): String? =
        if (pro) null else c.watermarkText.ifBlank { null }

    /** Видимые баннеры: только у free (в Pro убираются). */
    fun banners(c: AppConfig, pro: Boolean): List<AdBanner> =
        if (pro) emptyList() else c.banners

    /**
     * Сохранять ли Pro по ответу сервера: снимаем только при явном отзыве ("revoked");
     * пустой ответ или ошибка разбора — Pro остаётся.
     */
    fun keepPro(serverJson: String?): Boolean {
        if (serverJson == null || serverJson.isBlank()) return true          // нет ответа: не режем
        return try {
            val o = JSONObject(serverJson)
            val disabled = o.optBoolean("revoked", false) || o.optString("status") == "revoked"
            !disabled                                                        // держим, если не отозвано
        } catch (e: Exception) {                                             // не JSON — Pro не трогаем
            true
        }
    }

    /** Код активации: верхний регистр, только латиница, цифры и дефис. */
    fun normalizeCode(s: String): String =
        s.trim().uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9-]"), "")
}
