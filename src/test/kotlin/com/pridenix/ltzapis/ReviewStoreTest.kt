/*
 * Tests ReviewStore. It keeps a queue of recordings awaiting a decision in the ltz_review
 * preferences, marks them kept, uploading or uploaded, and lists the app's gallery folder from
 * MediaStore. queue() reads the stored JSON directly, so persistence is checked, not only the
 * public methods.
 */
package com.pridenix.ltzapis

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore.Video.Media as V
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ReviewStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val r = ReviewStore(app)
    /**
     * The pending key holds a JSON array of objects; only their uri strings are returned, in
     * stored order.
     */
    private fun queue() = JSONArray(app.getSharedPreferences("ltz_review", 0).getString("pending", "[]")).let { a ->
        (0 until a.length()).map { a.getJSONObject(it).getString("uri") } }

    @Test fun decisionsTakeUrisOutOfThePendingQueue() {
        val a = Uri.parse("content://v/1"); val b = Uri.parse("content://v/2")
        assertNull(r.firstPending())
        // Remembering a again moves it behind b rather than adding a duplicate.
        r.remember(a, "VID_1.mp4", "camera"); r.remember(b, "SCR_2.mp4", "screen"); r.remember(a, "VID_1.mp4", "camera")
        assertEquals(listOf("$b", "$a"), queue())
        // firstPending returns the last queued entry, a.
        assertEquals("$a", r.firstPending()!!.uri)
        r.markUploading(a)
        // An uploading item stays queued but is no longer offered, so b is. The Rec fields after
        // the name are kind, ts, size, uploaded, uploading and kept; ts is copied from the actual
        // value.
        assertEquals(ReviewStore.Rec("$b", "SCR_2.mp4", "screen", r.firstPending()!!.ts, 0, false, false, false), r.firstPending())
        r.markKept(b)
        // Keeping b removes it. a is still queued but uploading, so nothing is pending.
        assertEquals(listOf("$a"), queue()); assertNull(r.firstPending())
        r.markUploading(b); r.markUploaded(a)
        // Each new mark replaces the previous one: uploading clears kept, and uploaded clears
        // uploading.
        assertEquals(listOf(false, true, true, false), listOf(r.isKept("$b"), r.isUploading("$b"), r.isUploaded("$a"), r.isUploading("$a")))
        // markUploaded removed a, and marking b uploading after it left the queue does not add it
        // back.
        assertEquals(listOf<String>(), queue())
    }

    @Test fun galleryListsOwnFolderNewestFirstWithMarks() {
        val cr = app.contentResolver
        // Returns the inserted uri as a string. SIZE is t·10, so each size traces back to its
        // timestamp.
        fun add(name: String, dir: String, t: Long) = "" + cr.insert(V.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(V.DISPLAY_NAME, name); put(V.RELATIVE_PATH, dir); put(V.SIZE, t * 10) })!!.also {
            cr.update(it, ContentValues().apply { put(V.DATE_ADDED, t) }, null, null) } // провайдер ставит своё время
        add("VID_old.mp4", "DCIM/LT Zapis/", 100); add("other.mp4", "DCIM/Camera/", 300)
        val scr = add("SCR_new.mp4", "DCIM/LT Zapis/", 200); val mid = add("VID_mid.mp4", "DCIM/LT Zapis/", 150)
        r.markUploaded(scr); r.markKept(mid)
        // Only DCIM/LT Zapis/ items appear, newest DATE_ADDED first, at most 2. ts is DATE_ADDED
        // in ms (200 → 200_000) and size is 200·10 = 2000. The kinds are screen and camera, and
        // the marks set above show up.
        assertEquals(listOf(ReviewStore.Rec(scr, "SCR_new.mp4", "screen", 200_000, 2000, true, false, false),
            ReviewStore.Rec(mid, "VID_mid.mp4", "camera", 150_000, 1500, false, false, true)), r.listGallery(2))
        assertEquals(listOf("SCR_new.mp4", "VID_mid.mp4", "VID_old.mp4"), r.listGallery().map { it.name })
    }

    @Test fun belowAndroid10AFileInMediaStoreIsListedOnce() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()) // как на телефоне
        val u = app.contentResolver.insert(V.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(V.DISPLAY_NAME, "VID_1.mp4"); put(V.RELATIVE_PATH, "DCIM/LT Zapis/") })!!
        app.contentResolver.openOutputStream(u)!!.use { it.write(1) }
        // With SDK_INT 28, listGallery takes its pre-Android-10 path. The written byte makes the
        // item a real file, which must still be listed once.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        // SDK_INT is a static field, so it is set back even when the assertion fails.
        try { assertEquals(listOf("$u"), r.listGallery().map { it.uri }) }
        finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
    }
}
