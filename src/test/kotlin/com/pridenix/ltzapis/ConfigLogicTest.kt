/*
 * Plain JUnit checks of ConfigLogic: the order of the update gate, watermark and banners only for
 * free users, when pro is kept, and how activation codes are normalized.
 */
package com.pridenix.ltzapis

import org.junit.Assert.assertEquals
import org.junit.Test

class ConfigLogicTest {
    @Test fun gateChecksKillThenForcedThenSoftUpdate() {
        val c = AppConfig(minVersionCode = 5, latestVersionCode = 9)
        assertEquals(Gate.KILLED, ConfigLogic.gate(c.copy(enabled = false), 1))
        assertEquals(Gate.FORCE_UPDATE, ConfigLogic.gate(c, 4))
        // At version 5, with minimum 5 and latest 9, the gate gives a soft update. Passing 9 as
        // the third argument, or running version 9, gives OK.
        assertEquals(listOf(Gate.SOFT_UPDATE, Gate.OK, Gate.OK), listOf(ConfigLogic.gate(c, 5), ConfigLogic.gate(c, 5, 9), ConfigLogic.gate(c, 9)))
    }

    @Test fun watermarkAndBannersOnlyForFree() {
        val c = AppConfig(watermarkText = "wm")
        assertEquals(listOf(null, "wm", null), listOf(ConfigLogic.watermark(c, true), ConfigLogic.watermark(c, false),
            ConfigLogic.watermark(c.copy(watermarkText = " "), false)))
        assertEquals(emptyList<AdBanner>() to c.banners, ConfigLogic.banners(c, true) to ConfigLogic.banners(c, false))
    }

    /**
     * Only JSON that explicitly revokes drops pro. Null, blank, malformed text and other statuses
     * all keep it.
     */
    @Test fun proIsDroppedOnlyOnExplicitRevoke() {
        assertEquals(listOf(true, true, true, true, false, false),
            listOf(null, " ", "oops", """{"status":"ok"}""", """{"revoked":true}""", """{"status":"revoked"}""").map { ConfigLogic.keepPro(it) })
    }

    @Test fun activationCodeIsUpperLatinDigitsAndDash() {
        // Trace: " ab-12 c_d! жж1 " is uppercased, and everything but Latin letters, digits and
        // the dash is removed, giving "AB-12CD1".
        assertEquals("AB-12CD1", ConfigLogic.normalizeCode(" ab-12 c_d! жж1 "))
    }
}
