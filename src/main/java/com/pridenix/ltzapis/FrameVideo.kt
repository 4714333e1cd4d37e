package com.pridenix.ltzapis

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Rect
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log
import android.view.View
import java.io.File

/**
 * Видео блока кадра (камера + оверлей): MediaRecorder с поверхностью, в неё ViewRecorder копирует
 * прямоугольник [frame] из окна в 1080×1920. Файл — в Галерею DCIM/LT Zapis, как запись экрана
 * у LiveService, после остановки — в ReviewStore на разбор.
 */
class FrameVideo(private val act: Activity, private val frame: View, private val kind: String) {
    private val vr = ViewRecorder(act)
    private var rec: MediaRecorder? = null
    private var pfd: ParcelFileDescriptor? = null
    private var uri: Uri? = null
    private var file: File? = null
    private var name = ""
    val running get() = rec != null

    /** Начать запись; при сбое бросает исключение. */
    fun start() {
        name = "LT_video_${stamp()}.mp4"
        val audio = act.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(act) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            if (audio) r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            if (Build.VERSION.SDK_INT >= 29) {
                val u = act.contentResolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                    galleryValues(name, "video/mp4").apply { put(MediaStore.MediaColumns.IS_PENDING, 1) })!!
                uri = u
                r.setOutputFile(act.contentResolver.openFileDescriptor(u, "rw")!!.also { pfd = it }.fileDescriptor)
            } else {
                val f = galleryFile(name)
                file = f; r.setOutputFile(f.absolutePath)
            }
            r.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            r.setVideoSize(1080, 1920)
            r.setVideoFrameRate(30)
            r.setVideoEncodingBitRate(8_000_000)
            if (audio) {
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                r.setAudioEncodingBitRate(128_000)
                r.setAudioSamplingRate(44100)
            }
            r.prepare()
            val loc = IntArray(2).also { frame.getLocationInWindow(it) }
            vr.area = Rect(loc[0], loc[1], loc[0] + frame.width, loc[1] + frame.height)
            vr.start(r.surface, 1080, 1920)
            r.start()
            rec = r
        } catch (e: Exception) {
            vr.stop(); r.release(); release(false)
            throw e
        }
    }

    /** Остановить: файл открывается в Галерее и ждёт разбора. null — записи не вышло. */
    fun stop(): Uri? {
        val r = rec ?: return null
        rec = null
        vr.stop()
        val ok = try { r.stop(); true } catch (e: Exception) { Log.w("LTZapis", "frame video stop", e); false }
        r.release()
        return release(ok)
    }

    private fun release(ok: Boolean): Uri? {
        try { pfd?.close() } catch (_: Exception) {}
        pfd = null
        val u = uri?.also {
            if (ok) act.contentResolver.update(it, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            else act.contentResolver.delete(it, null, null)
        } ?: file?.let { f ->
            if (ok) MediaScannerConnection.scanFile(act, arrayOf(f.absolutePath), arrayOf("video/mp4"), null) else f.delete()
            Uri.fromFile(f)
        }
        uri = null; file = null
        if (!ok || u == null) return null
        ReviewStore(act).remember(u, name, kind)
        return u
    }
}
