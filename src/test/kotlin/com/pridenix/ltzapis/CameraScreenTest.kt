/*
 * Robolectric tests build a real MainActivity on a fixed 360×740 dp xhdpi screen and check its
 * camera screen: the back-camera preview under painted overlays, a photo saved as JPEG to the
 * media store, the exposure slider, the zoom chips and slider, and device rotation passed on to
 * image capture. Zoom and exposure are read back through `back`, a CameraX camera info, so the
 * tests check camera state and not just widget state. Setup order matters: the platform stubs, the
 * camera permission and the accelerometer are in place before the activity is built. Then 300 ms
 * of main-looper time lets the screen finish starting.
 */
package com.pridenix.ltzapis

import android.Manifest
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import android.provider.MediaStore
import android.view.Surface
import android.widget.SeekBar
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.pridenix.ltzapis.Host.all
import com.pridenix.ltzapis.Host.byText
import com.pridenix.ltzapis.Host.tap
import java.io.File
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
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.SensorEventBuilder

/** Экран камеры MainActivity: превью с оверлеем, фото, экспозиция, зум, поворот. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class CameraScreenTest {
    private lateinit var a: MainActivity
    /**
     * Read again from ProcessCameraProvider on each access. The first entry of the first
     * concurrent set is where the tests read the zoom and exposure state that the activity set.
     */
    private val back get() = ProcessCameraProvider.getInstance(a).get().availableConcurrentCameraInfos[0][0]

    @Before fun start() {
        Host.platform(); Host.grant(Manifest.permission.CAMERA)
        // Registered before the activity is built, so the rotation test can find a default
        // accelerometer and deliver events to the listeners the activity registers.
        shadowOf(Host.app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.run(300)
    }

    @Test fun backCameraUnderPaintedOverlay() {
        val pv = a.window.decorView.all<PreviewView>().single()
        assertEquals(CameraSelector.LENS_FACING_BACK, pv.lensFacing)
        val png = with(Host) { a.png(File("target/test-camera.png")) }
        // водяной знак справа сверху кадра и панель внизу закрывают заливку камеры
        val loc = IntArray(2).also { pv.getLocationInWindow(it) }
        // Reference pixel 10 px in from the preview's left edge, at one third of its height, where
        // no overlay draws. The top-right point (width − 60, 45) and the bottom-centre point
        // (height − 100) must differ from it.
        val plain = png.getPixel(loc[0] + 10, loc[1] + pv.height / 3)
        assertNotEquals(plain, png.getPixel(loc[0] + pv.width - 60, loc[1] + 45))
        assertNotEquals(plain, png.getPixel(loc[0] + pv.width / 2, loc[1] + pv.height - 100))
    }

    @Test fun photoGoesToGalleryAtReportedSize() {
        a.tap("📷")
        // Host.until pumps the main looper in 100 ms steps for up to 20 s until the save toast
        // appears.
        assertTrue(Host.until { ShadowToast.getTextOfLatestToast()?.startsWith("📷 Фото в Галерее") == true })
        // The size reported in the toast is checked against the stored file further down: width
        // 480 and JPEG type.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("480×640"))
        a.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!.use { c ->
            assertTrue(c.moveToLast()); assertTrue(c.getString(1).startsWith("DCIM/LT Zapis"))
            // The last row of the query is taken as the photo this test just inserted.
            val uri = android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0))
            // inJustDecodeBounds reads only the header, so the MIME type and width come back
            // without decoding pixels.
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            a.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, o) }
            assertEquals("image/jpeg" to 480, o.outMimeType to o.outWidth)
        }
    }

    @Test fun evBarMovesExposureIndex() {
        a.tap("⚙️")
        val bar = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.all<SeekBar>().single()
        // A max of 24, where progress 18 gives index 6, means the bar is centred at 12 (index =
        // progress − 12). Index 6 then reads as +1.0 EV.
        assertEquals(24, bar.max)
        bar.progress = 18
        // Setting progress alone does not mark the change as a user change, so the listener is
        // also called directly with fromUser = true, like a drag.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 18, true)
        assertEquals(6, back.exposureState.exposureCompensationIndex)
        assertEquals(1f, a.camSet.ev, 1e-4f)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.byText("Экспозиция: +1.0 EV").isShown)
    }

    @Test fun zoomChipsAndSliderSetRatio() {
        a.tap("2×")
        assertEquals(2f, back.zoomState.value!!.zoomRatio)
        // The main window holds only one SeekBar, the zoom slider; the EV bar lives in the dialog
        // window.
        val bar = a.window.decorView.all<SeekBar>().single()
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 1000, true)
        assertEquals(3f, back.zoomState.value!!.zoomRatio, 1e-4f)   // выше 3× слайдер не ведёт
        // byText matches by prefix, so the exact text is asserted to confirm the label shows the
        // clamped ratio.
        assertEquals("3×", a.window.decorView.byText("3×").text)
        // The 0.5× chip shows that the chips reach ratios below 1×, which the slider test above
        // does not cover.
        a.tap("0.5×")
        assertEquals(0.5f, back.zoomState.value!!.zoomRatio)
    }

    @Test fun deviceRotationReachesImageCapture() {
        val sm = a.getSystemService(SensorManager::class.java)
        val acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
        // телефон на правом боку: ось X вниз → ориентация 90°
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
            .setValues(floatArrayOf(-9.8f, 0f, 0f)).setTimestamp(1).build())
        // An orientation of 90° from the sensor shows up on the capture use case as ROTATION_270.
        assertEquals(Surface.ROTATION_270, a.imageCapture!!.targetRotation)
    }
}
