package com.pridenix.ltzapis

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AppConfigTest {
    @Test fun parseReadsKeysAndKeepsDefaultsForBlanks() {
        val c = AppConfig.parse("""{"enabled":false,"min_version_code":3,"latest_version_code":7,"latest_version_name":"1.7",
            "apk_url":"","pro_url":"","privacy_url":"https://p","api_base":"https://api","tg_bot":"bot","price_usd":12,
            "announcement":{"id":"a1","text":"t","link":"l"},"disabled_message":" ",
            "screen":{"watermark_text":"","rotate_seconds":1000,"banners":[{"text":"x","link":"k"},{"image_url":"i"},{"sub":"s"},1]}}""")!!
        val d = AppConfig()
        assertEquals(listOf(false, 3, 7, "1.7", d.apkUrl, d.proUrl, "https://p", "https://api", "bot", 12, "a1", "t", "l", d.disabledMessage, "", 600),
            listOf(c.enabled, c.minVersionCode, c.latestVersionCode, c.latestVersionName, c.apkUrl, c.proUrl, c.privacyUrl,
                c.apiBase, c.tgBot, c.priceUsd, c.announcementId, c.announcementText, c.announcementLink, c.disabledMessage,
                c.watermarkText, c.rotateSeconds))
        assertEquals(listOf(AdBanner("x", "", "", "k", ""), AdBanner("", "", "i", "", "")), c.banners)
        assertEquals(listOf(VideoBanner("x", "", "")), c.video.banners)
        assertEquals(c.video.banners to c.video.rotateSeconds, c.overlay.banners to c.overlay.rotateSeconds)
        val e = AppConfig.parse("{}")!!
        assertEquals(listOf(d.watermarkText, d.banners, d.rotateSeconds, d.tgBot, d.apiBase),
            listOf(e.watermarkText, e.banners, e.rotateSeconds, e.tgBot, e.apiBase))
        for (bad in listOf(null, " ", "[1]", "{")) assertNull(bad, AppConfig.parse(bad))
    }

    @Test fun videoWithoutSectionTakesScreenBannersWithText() {
        val v = AppConfig.parseVideo(null, listOf(AdBanner("", "s", "i", "", ""), AdBanner("T", "S", "", "", "#111111")))
        assertEquals(VideoCfg(banners = listOf(VideoBanner("T", "S", "#111111"))), v)
        assertEquals(VideoCfg(), AppConfig.parseVideo(null, listOf(AdBanner(" ", "", "i", "", ""))))
    }

    @Test fun videoSectionKeepsOnlyWebQrAndBoundsFields() {
        val v = AppConfig.parseVideo(JSONObject("""{"rotate_seconds":1,"qr_seconds":900,"strip1":"${"s".repeat(90)}","disclaimer":"d",
            "banners":[{"text":" a ","qr":" https://q "},{"text":"b","qr":"ftp://q","fg":"#fff"},{"text":"c","enabled":false},{"text":" "}]}"""), listOf())
        assertEquals(VideoCfg(listOf(VideoBanner("a", "", "", "", "", "https://q"), VideoBanner("b", "", "", "", "#fff", "")),
            3, "s".repeat(80), VideoCfg().strip2, "d", 600), v)
        assertEquals(VideoCfg().banners, AppConfig.parseVideo(JSONObject("{}"), listOf()).banners)
    }
}
