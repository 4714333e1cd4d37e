/*
 * Runs MainActivity's recording features with shadowed media projection and recorder: a camera
 * video, a screen recording through LiveService, a failed start and the floating overlay. Each
 * finished file must land in MediaStore and in ReviewStore's pending queue, which drives the
 * review dialog or notification. LiveService state sits in a companion object shared across tests,
 * so stop() ends a service left running. Started-service intents are fed to the service by hand,
 * through consentAndService and explicit startCommand calls, in the order the activity issues
 * them.
 */
package com.pridenix.ltzapis

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.WindowManager
import com.pridenix.ltzapis.Host.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/** MainActivity: видео кадра и запись экрана (с окошком поверх) — в Галерею и на разбор. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi", shadows = [DeviceProjectionManager::class, DeviceProjection::class, DeviceRecorder::class])
class RecordingTest {
    private lateinit var a: MainActivity
    /**
     * Set only after a test goes through consentAndService and null otherwise, so stop() skips it.
     */
    private var svc: ServiceController<LiveService>? = null
    private val st = LiveService.Companion.State

    @Before fun start() {
        Host.platform(); Host.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        Remote(Host.app).tgPromptShown = true
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    /**
     * The state is shared, so a running service would leak into the next test; ACTION_STOP is
     * delivered with a fresh startId.
     */
    @After fun stop() { if (st.running) svc?.withIntent(Intent().setAction(LiveService.ACTION_STOP))?.startCommand(0, 9) }

    /**
     * Reads the whole stream to prove the item has bytes.
     */
    private fun size(u: String) = a.contentResolver.openInputStream(Uri.parse(u))!!.use { it.readBytes().size }

    @Test fun frameVideoGoesToGalleryAndReview() {
        a.tap("⏺ Видео")
        Host.run(500)
        a.tap("⏹ Стоп")
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val r = ReviewStore(a).firstPending()!!
        assertEquals("🎬 ${r.name}", shadowOf(d).title)
        // The expected name is LT_video_, eight digits, an underscore, six digits, then .mp4.
        assertTrue(r.name.matches(Regex("LT_video_\\d{8}_\\d{6}\\.mp4")))
        // IS_PENDING 0 means the item is published. trimEnd makes the path check independent of a
        // trailing slash.
        a.contentResolver.query(Uri.parse(r.uri), arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING), null, null, null)!!
            .use { it.moveToFirst(); assertEquals("DCIM/LT Zapis" to 0, it.getString(0).trimEnd('/') to it.getInt(1)) }
        assertTrue(size(r.uri) > 0)
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()                        // 📁 Оставить
        // Runs the clock so the click's effects are processed before checking.
        Host.run(100)
        assertTrue(ReviewStore(a).isKept(r.uri))
    }

    private fun consentAndService(): Intent {
        // The order matters: the activity first asks for capture consent, and a service start is
        // expected only after the OK result.
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent("consent"))
        val i = shadowOf(Host.app).nextStartedService
        // Builds the service from the recorded intent and runs its first command by hand.
        svc = Robolectric.buildService(LiveService::class.java, i).create().also { it.startCommand(0, 1) }
        return i
    }

    @Test fun screenRecordingGoesThroughLiveServiceToReview() {
        a.tap("⏺ Экран")
        val i = consentAndService()
        // The screen button asks for record mode without the overlay; the default true would
        // expose a missing extra.
        assertEquals(LiveService.MODE_RECORD to false, i.getStringExtra(LiveService.EXTRA_MODE) to i.getBooleanExtra(LiveService.EXTRA_OVERLAY, true))
        assertTrue(st.running)
        Host.run(300)
        a.tap("⏹ Экран")
        // Tapping stop only records a service intent; delivering it here makes the service finish
        // and hand the file to review.
        svc!!.withIntent(shadowOf(Host.app).nextStartedService).startCommand(0, 2)
        val r = ReviewStore(a).firstPending()!!
        assertEquals("screen", r.kind)
        assertTrue(r.name.startsWith("LT_screen_") && size(r.uri) > 0)
        val n = shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications
        // For a screen file, the review prompt appears as a notification titled with the file
        // name.
        assertTrue(n.any { it.extras.getString("android.title") == "🎬 ${r.name}" })
    }

    @Test fun failedScreenRecordingLeavesNothingInGallery() {
        a.tap("⏺ Экран")
        // refuse makes the shadow recorder fail in prepare. It is reset in finally because the
        // flag is shared with later tests.
        DeviceRecorder.refuse = true
        try { consentAndService() } finally { DeviceRecorder.refuse = false }
        assertEquals("Не удалось начать: prepare failed", st.error)
        // No half-written item may remain in MediaStore.
        a.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { assertEquals(0, it.count) }
        assertNull(ReviewStore(a).firstPending())
    }

    @Test fun overOtherAppsAsksPermissionThenShowsFloatingOverlay() {
        a.tap("📲 Поверх")
        // Without the overlay permission, the first tap only opens the system setting and explains
        // why in a toast.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(Host.app).nextStartedActivity.action)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Разрешите «Поверх других приложений»"))
        ShadowSettings.setCanDrawOverlays(true)
        a.tap("📲 Поверх")
        assertTrue(consentAndService().getBooleanExtra(LiveService.EXTRA_OVERLAY, false))
        Host.run(300)
        assertTrue(st.overlay)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(svc!!.get().getSystemService(WindowManager::class.java))
        // Counted on the service's own WindowManager, filtered to TYPE_APPLICATION_OVERLAY.
        assertEquals(3, wm.views.count { (it.layoutParams as WindowManager.LayoutParams).type ==
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY })                           // камера, панель, баннер
        svc!!.withIntent(Intent().setAction(LiveService.ACTION_STOP)).startCommand(0, 2)
        // Stopping shows the toast that ReviewLogic.afterStopToast(true) returns.
        assertEquals(ReviewLogic.afterStopToast(true), ShadowToast.getTextOfLatestToast())
    }
}
