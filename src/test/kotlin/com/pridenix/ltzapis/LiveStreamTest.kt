/*
 * Robolectric tests of live streaming. Setup signs in through the stub, presses the key button in
 * the live dialog, and waits until a "bt_" key is stored in the ltz_live preferences. go() then
 * presses start, answers screen-capture consent, and builds LiveService by hand from the started
 * intent. The device shadows replace projection, recorder and pipe, so the recorder's bytes flow
 * through a real FIFO to the service's sender. LiveService's companion State is shared across
 * tests, so teardown stops a running service and waits for the ltz-send thread to end before the
 * next test starts.
 */
package com.pridenix.ltzapis

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import com.pridenix.ltzapis.Host.tap
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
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

/** Эфир: ключ из MainActivity, LiveService шлёт поток по WebSocket на сервер эфира. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceProjectionManager::class, DeviceProjection::class, DeviceRecorder::class, DevicePipe::class])
class LiveStreamTest {
    private lateinit var a: MainActivity
    private var svc: ServiceController<LiveService>? = null
    /**
     * Companion state shared by every test in the JVM; it is read directly and never reset here.
     */
    private val st = LiveService.Companion.State

    @Before fun start() {
        Host.platform(); Host.signIn().tgPromptShown = true
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.tap("🔴 Эфир"); press(DialogInterface.BUTTON_NEUTRAL)                            // 🔑 Ключ
        assertTrue(Host.until { a.getSharedPreferences("ltz_live", 0).getString("bt", "")!!.startsWith("bt_") })
    }
    @After fun stop() {
        // The stop action is sent only while running, with its own start id.
        if (st.running) svc?.withIntent(Intent().setAction(LiveService.ACTION_STOP))?.startCommand(0, 9)
        Host.until { Thread.getAllStackTraces().keys.none { it.name == "ltz-send" } }      // поток эфира дописал State
    }

    /**
     * The 100 ms afterwards lets the click's posted work run.
     */
    private fun press(which: Int) { ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick(); Host.run(100) }

    private fun go() {
        a.tap("🔴 Эфир"); press(DialogInterface.BUTTON_POSITIVE)                           // ▶️ Старт
        val req = shadowOf(a).nextStartedActivityForResult
        // Delivers consent as RESULT_OK, so the activity goes on to start the service.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent("consent"))
        val i = shadowOf(Host.app).nextStartedService
        assertEquals(LiveService.MODE_STREAM, i.getStringExtra(LiveService.EXTRA_MODE))
        // Robolectric only records the startService intent, so the service is built and started
        // manually.
        svc = Robolectric.buildService(LiveService::class.java, i).create().also { it.startCommand(0, 1) }
    }

    @Test fun streamReachesLiveServerFile() {
        val t0 = System.currentTimeMillis()
        go()
        assertTrue(Host.until { st.connected && st.kbps > 0 && st.sentBytes > 100_000 })
        // The 1 s slack on t0 allows for coarse file modification times; exactly one new stream
        // file is expected.
        val ts = File("target/stub/live").listFiles()!!.filter { it.lastModified() >= t0 - 1000 }
        assertTrue(ts.single().length() > 50_000)
        a.tap("🔴 Эфир"); press(DialogInterface.BUTTON_POSITIVE)                           // ⏹ Стоп
        // The second tap queues a stop intent, which is delivered to the same controller with
        // start id 2.
        svc!!.withIntent(shadowOf(Host.app).nextStartedService).startCommand(0, 2)
        assertTrue(!st.running && Host.until { !st.connected })
    }

    @Test fun refusedKeyIsToldAndRetried() {
        val live = a.getSharedPreferences("ltz_live", 0)
        // Inserting "x" after "bt_" in the stored URL's token makes the server reject the key.
        live.edit().putString("url", live.getString("url", "")!!.replace("token=bt_", "token=bt_x")).apply()
        go()
        assertTrue(Host.until { st.reconnects >= 1 })
        assertEquals("Нет доступа: ключ эфира недействителен", st.error)
        Host.run(100)
        // The status line starting with "🔴 нет связи" must end with the error text that the
        // service reported.
        val line = with(Host) { a.window.decorView.byText("🔴 нет связи") }.text.toString()
        assertTrue(line, line.endsWith(st.error))
    }
}
