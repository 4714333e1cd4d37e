package com.pridenix.ltzapis

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.pridenix.ltzapis.Host.all
import com.pridenix.ltzapis.Host.byText
import com.pridenix.ltzapis.Host.tap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** MainActivity: Pro по коду, вход через Telegram и ключ эфира, суфлёр. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class AccountPrompterTest {
    @Before fun host() = Host.platform()

    private fun start(promptShown: Boolean = true): MainActivity {
        Remote(Host.app).tgPromptShown = promptShown
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    private val dlg get() = ShadowAlertDialog.getLatestAlertDialog()
    private fun press(which: Int) { dlg.getButton(which).performClick(); Host.run(100) }

    @Test fun proCodeIsCheckedThenRefusedByLicenceServer() {
        val a = start()
        for ((code, said) in listOf("" to "Введите код", "ab\$c" to "Код — только латиница", "test-1234" to "Код не принят")) {
            a.tap("⭐")
            dlg.window!!.decorView.all<EditText>().single().setText(code)
            press(DialogInterface.BUTTON_POSITIVE)
            assertTrue(code, Host.until { ShadowToast.getTextOfLatestToast().startsWith(said) })
        }
        assertFalse(Remote(Host.app).pro)
    }

    @Test fun telegramSignInThenLiveKey() {
        val a = start()
        a.tap("🔴 Эфир")
        press(DialogInterface.BUTTON_NEUTRAL)                                             // 🔑 Ключ
        press(DialogInterface.BUTTON_POSITIVE)                                            // ✈️ Через Telegram
        val r = Remote(Host.app)
        assertTrue(Host.until { a.getSharedPreferences("ltz_live", 0).getString("bt", "")!!.startsWith("bt_") })
        assertEquals("Иван", r.tgName)
        assertTrue(r.tgToken.isNotBlank() && UploadWorker.ownerReady(a))
        val open = shadowOf(Host.app).nextStartedActivity
        assertTrue(open.action == Intent.ACTION_VIEW && open.dataString!!.startsWith("https://t.me/example_bot?start="))
    }

    @Test fun firstStartOffersSignInOnce() {
        fun offers() = ShadowDialog.getShownDialogs().count { it is android.app.AlertDialog && shadowOf(it).title == "Вход через Telegram" }
        start(promptShown = false)
        assertEquals(1, offers())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.run(1500)
        assertEquals(1, offers())
    }

    @Test fun prompterTakesServerTextAndStaysOutOfTheFrame() {
        val a = start()
        a.tap("📜")
        val v = dlg.window!!.decorView
        v.byText("⬇️").performClick()
        val text = File("stubs/data/prompter.txt").readText().trim()
        assertTrue(Host.until { v.all<EditText>().single().text.toString().trim() == text })
        v.all<CheckBox>().single().isChecked = true
        press(DialogInterface.BUTTON_POSITIVE)
        val p = a.window.decorView.all<Prompter>().single()
        assertTrue(p.isShown)
        assertEquals(text, p.all<TextView>().single().text.toString().trim())
        fun Rect.of(view: android.view.View) = apply { val l = IntArray(2); view.getLocationInWindow(l); set(l[0], l[1], l[0] + view.width, l[1] + view.height) }
        assertFalse(Rect.intersects(Rect().of(p), Rect().of(a.window.decorView.all<MainHeroFrame>().single())))
    }
}
