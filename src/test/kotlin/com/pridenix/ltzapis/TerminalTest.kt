/*
 * Opens the terminal pane from MainActivity and presses each of its buttons. It checks the loaded
 * page, camera window, ad plaque, recording consent, live dialog and camera switch. drag() feeds
 * one down, move, up gesture to a view, and the test then checks that the window's position
 * survives closing and reopening the pane.
 */
package com.pridenix.ltzapis

import android.Manifest
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import com.pridenix.ltzapis.Host.all
import com.pridenix.ltzapis.Host.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** Терминал: сайт с окном камеры, кнопки панели делают своё дело. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class TerminalTest {
    /**
     * All three events share downTime and eventTime t. The gesture starts at (10, 10) in view
     * coordinates and ends dx, dy further.
     */
    private fun drag(v: View, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        for ((act, k) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, act, 10 + dx * k, 10 + dy * k, 0).apply { setLocation(10 + dx * k, 10 + dy * k) })
    }

    @Test fun terminalButtonsDoTheirJobs() {
        Host.platform(); Host.grant(Manifest.permission.CAMERA)
        Remote(Host.app).tgPromptShown = true
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.tap("🖥")
        val t = a.window.decorView.all<TerminalPane>().single()
        assertEquals("https://maker-site.example/terminal", shadowOf(t.web).lastLoadedUrl)
        // The status label shows this CamSettings value; the clock run lets the pane pick it up.
        CamSettings(a).lastStatus = "✅ запись на сервере"
        Host.run(100)
        assertEquals(CameraSelector.LENS_FACING_FRONT, t.preview.lensFacing)
        assertEquals("✅ запись на сервере", t.status.text)

        // btnPip toggles the window: gone, then visible again.
        t.btnPip.performClick(); assertEquals(View.GONE, t.pipBox.visibility)
        t.btnPip.performClick(); assertEquals(View.VISIBLE, t.pipBox.visibility)
        assertEquals(View.VISIBLE, t.plaque.visibility)
        // The ad button hides the plaque and relabels itself.
        t.btnAd.performClick(); assertEquals(View.GONE to "📣 Реклама: выкл", t.plaque.visibility to t.btnAd.text)

        // The deltas bring x to 20 and y to 300 if the window follows the finger.
        drag(t.pipBox, -t.pipBox.x + 20, -t.pipBox.y + 300)                              // окно — влево вверх
        val x = t.pipBox.x; val y = t.pipBox.y
        t.btnRec.performClick()
        // Recording needs screen-capture consent first, so an activity expecting a result must
        // have been started.
        assertTrue(shadowOf(a).nextStartedActivityForResult != null)                       // согласие на показ экрана
        t.btnLive.performClick()
        assertEquals("🔴 Эфир на сайт", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Dismissed so later dialogs are not confused with it.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        t.btnCam.performClick(); Host.run(100)
        // The camera button leaves the terminal for a single back-camera preview.
        assertEquals(CameraSelector.LENS_FACING_BACK, a.window.decorView.all<PreviewView>().single().lensFacing)
        a.tap("🖥"); Host.run(100)
        val t2 = a.window.decorView.all<TerminalPane>().single()
        assertEquals(x to y, t2.pipBox.x to t2.pipBox.y)                                  // место окна вернулось
    }
}
