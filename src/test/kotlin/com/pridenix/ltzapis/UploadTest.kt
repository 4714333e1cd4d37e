/*
 * Runs an end-to-end Robolectric check of sending a recording to the server through WorkManager.
 * The test saves random bytes as a video in MediaStore, registers it in ReviewStore and opens
 * MainActivity. It expects the upload to be refused before Telegram sign-in. It then signs in,
 * stores the live token, and acts out an interrupted run by creating the upload session and
 * posting chunk 0 itself. Finally it starts the upload from the UI. The work runs synchronously
 * once its constraints are met, and the test expects the server file to match byte for byte, with
 * each chunk logged once.
 */
package com.pridenix.ltzapis

import android.content.ContentValues
import android.content.DialogInterface
import android.net.Uri
import android.provider.MediaStore
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.pridenix.ltzapis.Host.tap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Разбор записи и докачиваемая отправка на сервер через WorkManager. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * The getter re-reads the latest dialog on every access, so it follows each new dialog.
     */
    private val dlg get() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Clicks a button on the latest dialog, then calls Host.run(100) before the next check.
     */
    private fun press(which: Int) { dlg.getButton(which).performClick(); Host.run(100) }

    /**
     * Setting doOutput makes this a POST. It sends the Telegram token header, and for chunks also
     * the chunk's SHA-256, then parses the JSON reply.
     */
    private fun post(url: String, r: Remote, body: ByteArray, sha: String? = null): JSONObject =
        (URL(url).openConnection() as HttpURLConnection).run {
            doOutput = true; setRequestProperty("X-LTZ-Tg", r.tgToken); sha?.let { setRequestProperty("X-Chunk-Sha256", it) }
            outputStream.use { it.write(body) }; JSONObject(inputStream.bufferedReader().readText())
        }

    @Test fun refusedUntilSignedInThenSendsOnlyMissingChunks() {
        Host.platform()
        WorkManagerTestInitHelper.initializeTestWorkManager(Host.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // 600,000 bytes in parts of 262,144 make two full parts and a third part of 75,712 bytes.
        val data = Random.nextBytes(600_000)                                             // 3 части по 256 КБ
        val name = "LT_video_${System.nanoTime()}.mp4"
        val cr = Host.app.contentResolver
        val uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/LT Zapis") })!!
        cr.openOutputStream(uri)!!.use { it.write(data) }
        ReviewStore(Host.app).remember(uri, name, "camera")
        Remote(Host.app).tgPromptShown = true
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        press(DialogInterface.BUTTON_POSITIVE)                                            // ⬆️ без входа
        assertEquals("Отправка недоступна", shadowOf(dlg).title)
        // The refused file stays pending.
        assertEquals(uri.toString(), ReviewStore(a).firstPending()!!.uri)

        // вход и ключ; прошлый прерванный запуск успел отдать часть 0
        val r = Host.signIn()
        // Saves the token from the cached sign-in data under "bt" in the ltz_live preferences.
        a.getSharedPreferences("ltz_live", 0).edit().putString("bt", r.liveToken(r.cached())!!.getString("token")).apply()
        val sha = UploadLogic.hex(MessageDigest.getInstance("SHA-256").digest(data))
        val base = "https://studio.example/api/lt-zapis/upload"
        // Creates the session from the whole file's size and SHA-256. The log check below expects
        // the worker to reuse this upload_id.
        val id = post("$base/init", r, JSONObject().put("filename", name).put("size", data.size).put("sha256", sha)
            .put("tg_token", r.tgToken).toString().toByteArray()).getString("upload_id")
        // Part 0 is the first 262,144 bytes, posted with its own hash.
        val part0 = data.copyOf(262144)
        post("$base/$id/chunk?index=0", r, part0, UploadLogic.hex(MessageDigest.getInstance("SHA-256").digest(part0)))

        a.tap("🗂")
        assertTrue(shadowOf(dlg).items[0].endsWith("🆕 новая"))
        shadowOf(dlg).clickOnItem(0); Host.run(100)
        press(DialogInterface.BUTTON_POSITIVE)                                            // ⬆️ На сервер
        assertTrue(ReviewStore(a).isUploading(uri.toString()))
        // The unique work name is "ltz-up-" plus the URI. The work runs only after the test driver
        // marks its constraints as met.
        val work = WorkManager.getInstance(a).getWorkInfosForUniqueWork("ltz-up-$uri").get().single()
        WorkManagerTestInitHelper.getTestDriver(a)!!.setAllConstraintsMet(work.id)

        // The assembled server file must equal the source.
        assertArrayEquals(data, File("target/stub/uploads/$name").readBytes())
        // Each part of this id appears exactly once, so part 0 was not sent again.
        assertEquals(listOf("$id 0", "$id 1", "$id 2"), File("target/stub/uploads/chunks.log").readLines().filter { it.startsWith(id) })
        assertTrue(ReviewStore(a).isUploaded(uri.toString()))
        assertTrue(CamSettings(a).lastStatus.startsWith("✅ $name"))
    }
}
