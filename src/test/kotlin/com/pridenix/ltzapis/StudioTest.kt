/*
 * Exercises NewsActivity's studio features: refreshing a stale cached episode, loading photos and
 * charts for played stories, drawing and rotating tournament boards, the draggable
 * picture-in-picture camera, and recording. start() writes the cache file, if given, before
 * building the activity, then runs 300 ms. Passing null leaves any existing file in place. Results
 * that come from the stub servers are polled with Host.until; the rest are read from a.news and
 * a.tourney state.
 */
package com.pridenix.ltzapis

import android.Manifest
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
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
import org.robolectric.shadows.ShadowToast

/** Студия NewsActivity: обновление выпуска, фото и графики, турнир, камеры с окном, запись. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StudioTest {
    private val raw = File("stubs/data/episode.json").readText()
    private lateinit var a: NewsActivity
    /**
     * A getter, so each use returns the dialog shown last, not one captured earlier.
     */
    private val dlg get() = ShadowAlertDialog.getLatestAlertDialog()

    @Before fun host() { Host.platform(); Host.grant(Manifest.permission.CAMERA) }

    private fun start(cached: String? = raw) {
        if (cached != null) File(Host.app.filesDir, "news_episode.json").writeText(cached)
        a = Robolectric.buildActivity(NewsActivity::class.java).setup().get()
        Host.run(300)
    }

    @Test fun staleEpisodeRefreshesWithNewStoriesFirst() {
        // Ageing the episode and removing its first story makes the cache stale and lets the
        // refresh bring that story back as new.
        val old = JSONObject(raw).put("date", "2026-12-14").put("generated_at", "2026-12-14 09:00")
        val first = old.getJSONArray("items").remove(0) as JSONObject                   // вчера этого сюжета не было
        start(old.toString())
        // Looked up before the click because the button becomes GONE once the episode is fresh.
        val refresh = a.window.decorView.byText("🔄")                                    // вчерашний — предлагается обновить
        // Sign-in comes after start so the stale cache is shown first; fetching requires a
        // signed-in user.
        Host.signIn()
        refresh.performClick()
        assertTrue(Host.until(30_000) { refresh.visibility == View.GONE })                // выпуск свежий
        // The header now reports the episode's age in minutes.
        assertTrue(a.window.decorView.byText("📰 Выпуск ").text.contains(" мин назад"))
        a.tap("🎬")
        val box = dlg.window!!.decorView.all<CheckBox>()[0]
        // The returned story is listed first in the picker, marked new, with its icon and title.
        assertTrue(box.text.startsWith("🆕 ${first.getString("icon")} ${first.getString("title")}"))
    }

    @Test fun playedStoriesGetPhotosAndCharts() {
        Host.signIn()
        start()
        // Accepting the picker's defaults plays the preselected stories.
        a.tap("🎬"); dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val ep = NewsLogic.parse(raw)!!
        // The visuals of the first two items, the ones preselected by default.
        val media = ep.items.take(2).flatMap { NewsLogic.visuals(it) }
        // Charts are keyed by symbol and photos by src; polls until every one has arrived.
        assertTrue(Host.until { media.all { if (it.kind == "chart") a.news.charts.containsKey(it.symbol) else a.news.photos.containsKey(it.src) } })
        // The first loaded chart holds 72 values.
        assertEquals(72, a.news.charts.values.first().size)
    }

    @Test fun tournamentBoardsDrawAndCrossFade() {
        Host.signIn()
        start()
        a.tap("🏆")
        // Three boards are listed once the data has arrived.
        assertTrue(Host.until { dlg?.let { shadowOf(it).items?.size } == 3 })
        assertEquals("1·Оборот · обн. 14:30 МСК · 7 мест", shadowOf(dlg).items[0])
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Host.run(100)
        // Confirming shows the volume board for today's Moscow date.
        assertEquals("volume" to TourneyLogic.todayMsk(System.currentTimeMillis()), a.tourney.s.cur to a.tourney.s.date)
        val hero = a.window.decorView.all<NewsHeroFrame>().single()
        val loc = IntArray(2).also { hero.getLocationInWindow(it) }
        // tkRect receives the hero size and the scale hero.width / 1080.
        val tk = a.tourney.tkRect(hero.width, hero.height, hero.width / 1080f)
        val png = a.png(File("target/test-tourney.png"))
        // A pixel at the left edge and one at the tk rect's centre must differ, so something is
        // drawn there.
        assertNotEquals(png.getPixel(loc[0] + 5, loc[1] + hero.height / 2), png.getPixel(loc[0] + tk.centerX().toInt(), loc[1] + tk.centerY().toInt()))
        // After 8.1 s the board has moved from volume to pnl, and s.at shows the cross-fade began
        // under 500 ms ago.
        Host.run(8100)
        val s = a.tourney.s
        assertEquals(listOf("volume", "pnl"), listOf(s.prev, s.cur))
        assertTrue(SystemClock.elapsedRealtime() - s.at < 500)
    }

    @Test fun pictureInPictureLandsSnapsResizesAndComesBack() {
        start(null)
        a.tap("📷")
        // The button label switches to the short name of the PiP camera mode.
        assertEquals("📷 ${TourneyLogic.CAM_SHORT[TourneyLogic.CAM_PIP]}", a.window.decorView.byText("📷").text)
        Host.run(100)
        val hero = a.window.decorView.all<NewsHeroFrame>().single()
        // The first PreviewView fills the hero with the back camera; the second is the
        // front-camera window.
        val (full, pip) = hero.all<PreviewView>()
        assertEquals(CameraSelector.LENS_FACING_BACK to CameraSelector.LENS_FACING_FRONT, full.lensFacing to pip.lensFacing)
        val w = hero.width; val h = hero.height
        // The window centre as fractions of the hero, computed from its margins and size; these
        // are the units PipMath works in.
        fun at() = (pip.layoutParams as FrameLayout.LayoutParams).let { (it.leftMargin + it.width / 2f) / w to (it.topMargin + it.height / 2f) / h }
        val def = TourneyLogic.pipDefault(PipMath.DEF_SIZE, w, h)
        assertEquals(def.first, at().first, 0.01f); assertEquals(def.second, at().second, 0.01f)
        // тащим окно влево вниз — магнит в угол
        val t = SystemClock.uptimeMillis()
        // Down on the default centre, move to (0.25, 0.8), then up there: a bottom-left drop that
        // should snap to corner 2.
        for ((act, p) in listOf(MotionEvent.ACTION_DOWN to def, MotionEvent.ACTION_MOVE to (0.25f to 0.8f), MotionEvent.ACTION_UP to (0.25f to 0.8f)))
            hero.dispatchTouchEvent(MotionEvent.obtain(t, t, act, p.first * w, p.second * h, 0))
        val corner = PipMath.corner(2, PipMath.DEF_SIZE, false, w, h)
        assertEquals(corner.first, at().first, 0.01f); assertEquals(corner.second, at().second, 0.01f)
        a.tap("⤢")
        // ⤢ switches from DEF_SIZE to SIZE_S of the hero width, within one pixel.
        assertEquals(PipMath.SIZE_S * w, (pip.layoutParams.width).toFloat(), 1f)
        val was = at()
        // Builds a fresh activity; the window's position and visibility must persist.
        start(null)                                                                        // после перезапуска — там же
        Host.run(100)
        val pip2 = a.window.decorView.all<NewsHeroFrame>().single().all<PreviewView>()[1]
        assertEquals(View.VISIBLE to was, pip2.visibility to (pip2.layoutParams as FrameLayout.LayoutParams).let { (it.leftMargin + it.width / 2f) / w to (it.topMargin + it.height / 2f) / h })
        a.tap("📷")
        // Tapping 📷 again leaves PiP and hides the window.
        assertEquals(View.GONE, pip2.visibility)
    }

    @Test fun studioRecordingGoesToReview() {
        start(null)
        // Record, let 300 ms pass, then stop; the file must be queued for review under a
        // camera-video name.
        a.tap("⏺")
        Host.run(300)
        a.tap("⏹ Стоп")
        assertEquals(ReviewLogic.afterStopToast(true), ShadowToast.getTextOfLatestToast())
        assertTrue(ReviewStore(a).firstPending()!!.name.startsWith("LT_video_"))
    }
}
