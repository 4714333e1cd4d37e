/*
 * Robolectric tests that seed the cached remote config in filesDir before building MainActivity,
 * then check how the screen reacts to it. They cover a kill screen with a link, a non-cancelable
 * forced update, a soft update offered once, an announcement shown once, the watermark, and a
 * rotating ad strip that includes an image banner. Fresh config comes from the stub server started
 * by Host.platform, and expectations are read from the same fixture file, so they follow its
 * contents. Each start advances 1500 ms of main-looper time, so reactions to both cached and
 * fetched config are in place before the asserts.
 */
package com.pridenix.ltzapis

import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import androidx.camera.view.PreviewView
import com.pridenix.ltzapis.Host.all
import com.pridenix.ltzapis.Host.byText
import com.pridenix.ltzapis.Host.png
import com.pridenix.ltzapis.Host.tap
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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

/** Конфиг с сервера на экране MainActivity: гейт, объявление, водяной знак, реклама. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class ConfigScreenTest {
    /**
     * Marking the prompt as already shown keeps its dialog out of the latest-dialog and
     * dialog-count assertions.
     */
    @Before fun host() { Host.platform(); Host.grant(android.Manifest.permission.CAMERA); Remote(Host.app).tgPromptShown = true }

    private fun start(cached: String? = null): MainActivity {
        // Omitting cached leaves any file written by an earlier start in place, which the final
        // start in the announcement test relies on.
        if (cached != null) File(Host.app.filesDir, "remote_config.json").writeText(cached)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Host.run(1500) }
    }

    /**
     * nextStartedActivity takes the intent off a queue, so each call must follow exactly one
     * link-opening tap.
     */
    private fun lastLink() = shadowOf(Host.app).nextStartedActivity.let { it.action to it.dataString }

    @Test fun gateKillsForcesOrOffersUpdate() {
        var a = start("""{"enabled":false,"disabled_message":"Закрыто на ремонт","disabled_link":"https://studio.example/x"}""")
        assertTrue(a.window.decorView.byText("Закрыто на ремонт").isShown)
        // Under the kill gate no camera preview is built.
        assertTrue(a.window.decorView.all<PreviewView>().isEmpty())                     // камеры и кнопок нет
        a.tap("Подробнее")
        assertEquals(Intent.ACTION_VIEW to "https://studio.example/x", lastLink())

        start("""{"min_version_code":99,"apk_url":"https://studio.example/new.apk"}""")
        val force = ShadowAlertDialog.getLatestAlertDialog()
        force.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dialog is still showing after its button is pressed and cannot be cancelled, so a
        // forced update cannot be dismissed.
        assertTrue(force.isShowing && !shadowOf(force).isCancelable)
        assertEquals(Intent.ACTION_VIEW to "https://studio.example/new.apk", lastLink())

        start("""{"latest_version_code":23,"latest_version_name":"1.19","changelog":"Новое"}""")
        assertEquals("Вышла версия 1.19", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The stored version code is what stops the second start with the same code from offering
        // the update again.
        assertEquals(23, Remote(Host.app).seenSoftUpdate)
        val shown = ShadowDialog.getShownDialogs().size
        start("""{"latest_version_code":23,"latest_version_name":"1.19"}""")
        assertEquals(shown, ShadowDialog.getShownDialogs().size)                          // второй раз не предлагается
    }

    @Test fun serverConfigShowsAnnouncementOnceWatermarkAndAds() {
        val cfg = JSONObject(File("stubs/data/config.json").readText())
        val ann = cfg.getJSONObject("announcement")
        val ads = cfg.getJSONObject("screen").getJSONArray("banners")
        // The cached config starts with an empty watermark and no banners, so the watermark and
        // banners checked later must come from the stub server's config.
        val a = start("""{"screen":{"watermark_text":"","banners":[]},"video":{"banners":[],"strip1":"","strip2":""}}""")
        Host.until { (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.let { shadowOf(it).message } == ann.getString("text") }
        // The announcement is recorded as seen under id "a1", which keeps the final start from
        // showing it again.
        assertEquals("a1", Remote(Host.app).seenAnnouncement)
        val strip = a.window.decorView.byText(ads.getJSONObject(0).getString("text"))
        // A text banner is drawn as two lines: its text, then its sub line.
        assertEquals(ads.getJSONObject(0).getString("sub"), strip.text.lines()[1])
        // Advancing by rotate_seconds moves the strip to the next banner.
        Host.run(cfg.getJSONObject("screen").getLong("rotate_seconds") * 1000)
        assertEquals(ads.getJSONObject(1).getString("text"), strip.text.lines()[0])      // реклама сменилась
        // водяной знак из конфига — справа сверху кадра
        val pv = a.window.decorView.all<PreviewView>().single()
        val loc = IntArray(2).also { pv.getLocationInWindow(it) }
        val png = a.png(File("target/test-config.png"))
        // Same probe as in the camera test: the top-right pixel differs from the plain preview
        // pixel only if the watermark was drawn.
        assertNotEquals(png.getPixel(loc[0] + 10, loc[1] + pv.height / 3), png.getPixel(loc[0] + pv.width - 60, loc[1] + 45))
        // баннер-картинка (image_url, без текста): картинка с сервера в полосе, тап — его ссылка, дальше смена
        val rotate = cfg.getJSONObject("screen").getLong("rotate_seconds") * 1000
        // The second rotation reaches banner index 2, an image-only banner.
        Host.run(rotate)
        val jpeg = BitmapFactory.decodeFile("stubs/data/ads/banner.jpg").getPixel(5, 5)
        // The image arrives asynchronously, so the test polls until pixel (5, 5) of the strip's
        // left drawable matches the fixture JPEG.
        assertTrue(Host.until { (strip.compoundDrawables[0] as? BitmapDrawable)?.bitmap?.getPixel(5, 5) == jpeg })
        assertEquals("", strip.text.toString())
        strip.performClick()
        assertEquals(Intent.ACTION_VIEW to ads.getJSONObject(2).getString("link"), lastLink())
        Host.run(rotate)
        // One more rotation returns to the first banner, with its text back and the left image
        // removed.
        assertEquals(ads.getJSONObject(0).getString("text") to null, strip.text.lines()[0] to strip.compoundDrawables[0])

        val shown = ShadowDialog.getShownDialogs().size
        // Started without a cached argument, so the config file from the earlier start stays in
        // place.
        start()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)                          // объявление — один раз
    }
}
