package com.pridenix.ltzapis

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CamSettingsTest {
    private fun cs() = CamSettings(RuntimeEnvironment.getApplication())

    @Test fun statusIsCappedAt200Chars() {
        cs().lastStatus = "я".repeat(250)
        assertEquals("я".repeat(200), cs().lastStatus)
    }

    @Test fun autoUploadStaysOff() {
        cs().autoUpload = true
        assertFalse(cs().autoUpload)
    }

    @Test fun shaCacheIsPerKey() {
        val s = cs()
        s.putShaCache("a", "1"); s.putShaCache("b", "2"); s.dropShaCache("a")
        assertEquals("" to "2", cs().shaCache("a") to cs().shaCache("b"))
    }
}
