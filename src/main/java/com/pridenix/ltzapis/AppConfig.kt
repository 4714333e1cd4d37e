/*
 * Turns a server JSON string into an immutable AppConfig, falling back field by field to the
 * constructor defaults when a key is absent or, for some fields, blank. parse reads the top-level
 * flags and URLs and the "announcement" and "screen" objects. It builds the screen banner list
 * first, then passes that list to parseVideo so the video banners can inherit it when the JSON has
 * no "video" object. The resulting video settings are then fed to OverlayCfg.parse. Any exception
 * during parsing yields null instead of a partial config, so callers need their own fallback.
 */
package com.pridenix.ltzapis

import org.json.JSONObject

/** Конфиг приложения с сервера: фича-флаг, экстренное сообщение, рекламная лента,
 *  APK-обновления с границей min_version. */
data class AppConfig(
    val enabled: Boolean = true,
    val disabledMessage: String = "Приложение временно отключено. Подробности на studio.example",
    val disabledLink: String = "https://studio.example/apps.html",
    val minVersionCode: Int = 0,
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    val apkUrl: String = "https://studio.example/apps/lt-zapis.apk",
    val changelog: String = "",
    val announcementId: String = "",
    val announcementText: String = "",
    val announcementLink: String = "",
    val watermarkText: String = DEFAULT_WATERMARK,
    val banners: List<AdBanner> = DEFAULT_BANNERS,
    val rotateSeconds: Int = 8,
    val priceUsd: Int = 10,
    val proUrl: String = "https://studio.example/lt-zapis-pro.html",
    val privacyUrl: String = "https://studio.example/lt-zapis-privacy.html",
    val apiBase: String = "https://studio.example/api/lt-zapis",
    val tgLogin: Boolean = true,
    val tgBot: String = "",
    val video: VideoCfg = VideoCfg(),
    val overlay: OverlayCfg = OverlayCfg()  // оверлей рекламы
) {
    companion object {
        const val DEFAULT_WATERMARK = "Снято в LT Запись · studio.example"

        /**
         * Screen banners used when the JSON has no "screen.banners" array; the third has blank
         * text, so parseVideo's no-"video" path drops it.
         */
        val DEFAULT_BANNERS = listOf(
            AdBanner(
                "🏆 Турнир «Вперёд» Bitunix", "31.10–30.11 · условия и регистрация",
                "", "https://studio.example/turnir-vpered.html?src=ltzapis", ""
            ),
            AdBanner(
                "📊 Про-Терминал — 3 дня бесплатно", "Подключение через бота",
                "", "https://t.me/example_bot?start=test_terminal", ""
            ),
            AdBanner(
                "", "Обзоры рынка каждый день",
                "", "https://t.me/example_channel", ""
            ),
        )

        /** Видео-настройки. Если в JSON нет "video" — берём баннеры screen
         *  с непустым текстом и дефолтными тайминг-настройками. */
        fun parseVideo(v: JSONObject?, screen: List<AdBanner>): VideoCfg {
            // Without "video", image-only screen banners (blank text) are skipped; if none remain,
            // the VideoCfg default banners are kept rather than an empty list.
            if (v == null) {
                val banners = screen.filter { it.text.isNotBlank() }
                    .map { VideoBanner(it.text, it.sub, it.color) }
                return VideoCfg().copy(if (banners.isNotEmpty()) banners else VideoCfg().banners)
            }
            // A present but empty "banners" array yields an empty list, not the defaults; only a
            // missing or non-array key falls back to VideoCfg().banners.
            val banners = v.optJSONArray("banners")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    // The flag is checked only when the key exists, so entries without "enabled"
                    // count as enabled.
                    if (o.has("enabled") && !o.optBoolean("enabled", true)) return@mapNotNull null
                    val text = o.optString("text", "").trim()
                    if (text.isBlank()) return@mapNotNull null
                    val url = o.optString("qr", "").trim().take(300)
                    VideoBanner(
                        text = text.take(80),
                        sub = o.optString("sub", "").trim().take(120),
                        color = o.optString("color", ""),
                        color2 = o.optString("color2", ""),
                        fg = o.optString("fg", ""),
                        qr = if (url.startsWith("https://") || url.startsWith("http://")) url else ""
                    )
                }
            } ?: VideoCfg().banners
            // Both timing values are clamped into 3..600, e.g. 1 becomes 3 and 1000 becomes 600;
            // strip1, strip2 and disclaimer use defaults only when the key is absent, so an
            // explicit "" blanks them.
            return VideoCfg(
                banners = banners,
                rotateSeconds = v.optInt("rotate_seconds", VideoCfg().rotateSeconds).coerceIn(3, 600),
                strip1 = if (v.has("strip1")) v.optString("strip1", "").take(80) else VideoCfg().strip1,
                strip2 = if (v.has("strip2")) v.optString("strip2", "").take(80) else VideoCfg().strip2,
                disclaimer = if (v.has("disclaimer")) v.optString("disclaimer", "").take(120) else VideoCfg().disclaimer,
                qrSeconds = v.optInt("qr_seconds", VideoCfg().qrSeconds).coerceIn(3, 600)
            )
        }

        /**
         * Returns null for null, empty or blank input, and for anything that throws while parsing,
         * such as text that is not a JSON object.
         */
        fun parse(s: String?): AppConfig? {
            if (s.isNullOrBlank()) return null
            return try {
                val j = JSONObject(s)
                // An all-defaults instance that supplies the fallback value for each field below.
                val d = AppConfig()
                val screen = j.optJSONObject("screen")
                val a = j.optJSONObject("announcement")
                // A banner is kept if either its text or its image_url is non-blank; array entries
                // that are not objects are skipped.
                val banners = screen?.optJSONArray("banners")?.let { arr ->
                    (0 until arr.length()).mapNotNull {
                        val o = arr.optJSONObject(it) ?: return@mapNotNull null
                        val text = o.optString("text", "")
                        val img = o.optString("image_url", "")
                        if (text.isBlank() && img.isBlank()) null else AdBanner(
                            text, o.optString("sub", ""), img,
                            o.optString("link", ""), o.optString("color", "")
                        )
                    }
                } ?: d.banners
                // The video settings are built once so the same VideoCfg is both stored and handed
                // to OverlayCfg.parse.
                val video = parseVideo(j.optJSONObject("video"), banners)
                // Fields wrapped in ifBlank fall back to defaults on an empty string too, while
                // plain optString fields such as disabledLink or changelog keep "" as sent.
                // watermark_text wins whenever the key is present, even if empty. rotateSeconds is
                // clamped only when "screen" exists. Missing version codes become 0.
                AppConfig(
                    enabled = j.optBoolean("enabled", true),
                    disabledMessage = j.optString("disabled_message", d.disabledMessage).ifBlank { d.disabledMessage },
                    disabledLink = j.optString("disabled_link", d.disabledLink),
                    minVersionCode = j.optInt("min_version_code", 0),
                    latestVersionCode = j.optInt("latest_version_code", 0),
                    latestVersionName = j.optString("latest_version_name", ""),
                    apkUrl = j.optString("apk_url", d.apkUrl).ifBlank { d.apkUrl },
                    changelog = j.optString("changelog", ""),
                    announcementId = a?.optString("id", "") ?: "",
                    announcementText = a?.optString("text", "") ?: "",
                    announcementLink = a?.optString("link", "") ?: "",
                    watermarkText = if (screen != null && screen.has("watermark_text"))
                        screen.optString("watermark_text", "") else d.watermarkText,
                    banners = banners,
                    rotateSeconds = screen?.optInt("rotate_seconds", d.rotateSeconds)?.coerceIn(3, 600)
                        ?: d.rotateSeconds,
                    priceUsd = j.optInt("price_usd", d.priceUsd),
                    proUrl = j.optString("pro_url", d.proUrl).ifBlank { d.proUrl },
                    privacyUrl = j.optString("privacy_url", d.privacyUrl).ifBlank { d.privacyUrl },
                    apiBase = j.optString("api_base", d.apiBase).trimEnd(*charArrayOf()).ifBlank { d.apiBase },
                    tgLogin = j.optBoolean("tg_login", true),
                    tgBot = j.optString("tg_bot", d.tgBot).trimStart(*charArrayOf()).ifBlank { d.tgBot },
                    video = video,
                    overlay = OverlayCfg.parse(j.optJSONObject("overlay"), video)
                )
            } catch (e: Exception) { null }
        }
    }
}
