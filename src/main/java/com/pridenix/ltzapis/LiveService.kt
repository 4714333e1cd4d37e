/*
 * Runs screen capture as a foreground service in one of two modes: recording an MP4 into the
 * shared DCIM/LT Zapis folder, or streaming MPEG-TS over a websocket. onStartCommand posts the
 * notification, obtains the MediaProjection and calls start, which wires a MediaRecorder surface
 * into a mirrored virtual display. In stream mode the recorder writes into a pipe; a pump thread
 * moves bytes into a bounded queue, and a sender thread drains that queue to the server,
 * reconnecting as needed. Progress and errors are published through the volatile fields of State.
 * Every shutdown path ends in stopAll, which runs only once per instance because of the stopping
 * flag.
 */
package com.pridenix.ltzapis

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.min
import org.json.JSONObject

class LiveService : Service() {

    /**
     * Holds at most 400 chunks of up to 64 KB each, so roughly 25 MB can be buffered while the
     * network is slow. Once it is full, the oldest chunks are dropped.
     */
    private val chunkQueue = ArrayBlockingQueue<ByteArray>(400)
    private var overlay: FloatingOverlay? = null
    private var recFile: File? = null
    private var recUri: Uri? = null
    private var recPfd: ParcelFileDescriptor? = null
    private var recName = ""
    private var camDenied = false

    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var recorder: MediaRecorder? = null
    private var pipe: Array<ParcelFileDescriptor>? = null
    private var ws: WsClient? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Volatile because the pump and sender threads read it while the main thread sets it. Once
     * set, it is never cleared in this instance.
     */
    @Volatile private var stopping = false
    /**
     * Session id taken from the server's "hello" message and sent back on reconnect. Only the
     * sender thread reads or writes it.
     */
    private var sid: String = ""

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val TAG = "LTZapis"
        const val CH = "ltz_live"
        const val ACTION_STOP = "com.pridenix.ltzapis.STOP_LIVE"
        const val EXTRA_MODE = "mode"
        const val EXTRA_CODE = "code"
        const val EXTRA_DATA = "data"
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_OVERLAY = "overlay"
        const val MODE_STREAM = "stream"
        const val MODE_RECORD = "record"

        /**
         * Process-wide status written by this service. start resets most counters at the beginning
         * of each session.
         */
        object State {
            @Volatile var running = false
            @Volatile var mode = ""
            @Volatile var connected = false
            @Volatile var sentBytes = 0L
            @Volatile var dropped = 0
            @Volatile var reconnects = 0
            @Volatile var startedAt = 0L
            @Volatile var error = ""
            @Volatile var savedTo = ""
            @Volatile var kbps = 0
            @Volatile var viewers = 0
            @Volatile var overlay = false
            @Volatile var paused = false
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) { stopAll(); return START_NOT_STICKY }
        // A second start while a session is running is ignored rather than restarting capture.
        if (State.running) return START_NOT_STICKY

        // A missing mode falls back to recording, so overlay and file output apply.
        val mode = intent?.getStringExtra(EXTRA_MODE) ?: MODE_RECORD
        // оверлей — только в режиме записи
        val want = mode == MODE_RECORD && intent?.getBooleanExtra(EXTRA_OVERLAY, false) == true
        State.overlay = want
        State.paused = false
        // The foreground service with the media-projection type must be running before
        // getMediaProjection is called, which is why the notification is posted first.
        startFg(mode, want)
        val code = intent?.getIntExtra(EXTRA_CODE, 0) ?: 0
        val data: Intent? =
            if (Build.VERSION.SDK_INT >= 33) intent?.getParcelableExtra(EXTRA_DATA, Intent::class.java)
            else @Suppress("DEPRECATION") intent?.getParcelableExtra(EXTRA_DATA)
        // Without the consent intent there is nothing to capture, so fail stops the service right
        // away.
        if (data == null) { fail("Нет разрешения на показ экрана"); return START_NOT_STICKY }

        try {
            val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val proj = mgr.getMediaProjection(code, data) ?: throw IllegalStateException("projection")
            projection = proj
            // Fires when the system or the user ends the projection. The stopping check skips this
            // path when stopAll itself triggered projection.stop.
            proj.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() { if (!stopping) stopAll() }
            }, Handler(Looper.getMainLooper()))
            // Any exception from start, including a null MediaStore insert, lands in the catch
            // below and becomes a fail message.
            start(mode, intent?.getStringExtra(EXTRA_URL) ?: "",
                intent?.getStringExtra(EXTRA_TITLE) ?: "")
            if (want) showOverlay()
        } catch (e: Exception) {
            Log.e(TAG, "live start", e)
            fail("Не удалось начать: ${e.message}")
        }
        return START_NOT_STICKY
    }

    // ---- оверлей ----
    private fun camGranted(): Boolean =
        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Called only after start succeeded and only in record mode with the overlay requested.
     */
    private fun showOverlay() {
        // Нет разрешения «поверх окон» — пишем экран без окошка камеры.
        if (!FloatingOverlay.canDraw(this)) {
            Toast.makeText(this,
                "Нет разрешения «Поверх других приложений» — пишу экран без окошка камеры",
                Toast.LENGTH_LONG).show()
            return
        }
        try {
            val ov = FloatingOverlay(this, { stopAll() }, { p -> pauseRec(p) })
            overlay = ov
            // The camera preview is enabled only if the permission is granted and startFg did not
            // have to drop the camera service type.
            ov.show(Remote(this).cached().overlay, camGranted() && !camDenied)
        } catch (e: Exception) {
            Log.e(TAG, "overlay", e)
        }
    }

    /**
     * Returns true only when a recorder exists and pause or resume did not throw. State.paused
     * changes only on success.
     */
    private fun pauseRec(p: Boolean): Boolean {
        // пауза/продолжение записи без остановки
        return try {
            val r = recorder ?: throw IllegalStateException("no recorder")
            if (p) r.pause() else r.resume()
            State.paused = p
            true
        } catch (e: Exception) {
            Log.w(TAG, "pause ${e.message}"); false
        }
    }

    private fun startFg(mode: String, ov: Boolean = false) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CH, "Эфир и запись экрана", NotificationManager.IMPORTANCE_LOW))
        // Request codes 1 and 2 keep the stop and open PendingIntents distinct. The stop intent
        // routes back into onStartCommand as ACTION_STOP.
        val stopPi = PendingIntent.getService(this, 1,
            Intent(this, LiveService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        val openPi = PendingIntent.getActivity(this, 2,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE)
        val title = when {
            mode == MODE_STREAM -> "🔴 Эфир на сайт идёт"
            ov -> "⏺ Запись поверх приложений"
            else -> "⏺ Идёт запись экрана"
        }
        val n = Notification.Builder(this, CH)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle(title)
            .setContentText("Нажмите «Стоп», чтобы завершить")
            .setOngoing(true)
            .setContentIntent(openPi)
            .addAction(Notification.Action.Builder(null, "⏹ Стоп", stopPi).build())
            .build()
        // Each extra foreground type is added only when its permission is granted, because
        // declaring a type without its permission throws SecurityException.
        if (Build.VERSION.SDK_INT >= 29) {
            // микрофон — только если разрешён
            var t = if (Build.VERSION.SDK_INT >= 30 &&
                checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            // Камеру добавляем только если разрешение есть.
            if (ov && Build.VERSION.SDK_INT >= 30 && camGranted()) {
                t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
            try {
                // Notification id 77 is reused for the whole service life, and stopAll removes it.
                startForeground(77, n, t)
            } catch (e: SecurityException) {
                // тип «камера» не дали — запускаемся без него
                Log.w(TAG, "fg camera type denied: ${e.message}")
                // The retry masks out only the camera bit, for example PROJECTION|MIC|CAMERA
                // becomes PROJECTION|MIC. camDenied then hides the overlay's camera.
                camDenied = true
                startForeground(77, n, t and ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA.inv())
            }
        } else startForeground(77, n)
    }

    /**
     * Returns the short side, long side and density, independent of the current orientation.
     */
    private fun size(): Triple<Int, Int, Int> {
        val dm = resources.displayMetrics
        val sw = minOf(dm.widthPixels, dm.heightPixels)
        val lg = maxOf(dm.widthPixels, dm.heightPixels)
        return Triple(sw, lg, dm.densityDpi)
    }

    /**
     * Must run after projection is set. It throws on any setup failure, leaving cleanup to fail
     * and stopAll.
     */
    private fun start(mode: String, url: String, title: String) {
        // звук — только если микрофон разрешён; иначе пишем без звука
        val wantAudio =
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val (sw, lg, dpi) = size()
        val w = if (mode == MODE_STREAM) 720 else 1080
        // Keeps the screen's aspect ratio and rounds down to a multiple of 16 for the encoder. For
        // example, a 1080x2340 screen in record mode gives 1080*2340/1080 = 2340, then 2340/16 =
        // 146, then 146*16 = 2336.
        val h = (((w.toLong() * lg / sw) / 16) * 16).toInt()

        // Goes into the field at once, so stopAll releases it even if setup throws below.
        val rec: MediaRecorder =
            (if (Build.VERSION.SDK_INT >= 31) MediaRecorder(this)
            else @Suppress("DEPRECATION") MediaRecorder()).also { recorder = it }
        // MediaRecorder requires sources before the output format, and the format before the
        // output file and encoders. The call order here follows that rule.
        if (wantAudio) rec.setAudioSource(MediaRecorder.AudioSource.MIC)
        rec.setVideoSource(MediaRecorder.VideoSource.SURFACE)

        if (mode == MODE_STREAM) {
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_2_TS)
            // The recorder writes into end [1]. End [0] is read by the pump thread, and stopAll
            // closes [1] so the pump sees end of stream.
            pipe = ParcelFileDescriptor.createPipe().also { rec.setOutputFile(it[1].fileDescriptor) }
        } else {
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            recName = "LT_screen_$ts.mp4"
            if (Build.VERSION.SDK_INT >= 29) {
                // В Галерею: MediaRecorder пишет по fd, идём через ContentResolver.
                val cv = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, recName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/LT Zapis")
                    // IS_PENDING=1 keeps the item hidden until stopAll sets it back to 0 after the
                    // file is finalized.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = contentResolver.insert(
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cv)!!
                recUri = uri
                // The descriptor is kept in recPfd and closed in stopAll before the pending flag
                // is cleared.
                val pfd = contentResolver.openFileDescriptor(uri, "rw")!!
                recPfd = pfd
                rec.setOutputFile(pfd.fileDescriptor)
            } else {
                val dir = File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM), "LT Zapis").apply { mkdirs() }
                val f = File(dir, recName)
                // On older versions the path is known up front, so savedTo is set now. The
                // MediaStore path sets it only in stopAll.
                recFile = f; State.savedTo = f.absolutePath
                rec.setOutputFile(f.absolutePath)
            }
        }
        rec.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        rec.setVideoSize(w, h)
        rec.setVideoFrameRate(30)
        rec.setVideoEncodingBitRate(if (mode == MODE_STREAM) 2_500_000 else 8_000_000)
        if (wantAudio) {
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioEncodingBitRate(128_000)
            rec.setAudioSamplingRate(44100)
            rec.setAudioChannels(1)
        }
        // The recorder surface only exists after prepare, and the virtual display needs it, so
        // prepare must come before createVirtualDisplay and start must come after it.
        rec.prepare()
        virtualDisplay = projection!!.createVirtualDisplay(
            "ltz-screen", w, h, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            rec.surface, null, null)
        rec.start()

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // The timeout of 6 h (21,600,000 ms) releases the lock even if stopAll never runs.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ltz:live").apply {
            acquire(6 * 60 * 60 * 1000L)
        }

        // running becomes true only after the recorder has started, so a failed setup leaves it
        // false.
        State.running = true
        State.mode = mode
        State.startedAt = SystemClock.elapsedRealtime()
        State.error = ""; State.sentBytes = 0; State.dropped = 0
        State.reconnects = 0; State.connected = false; State.kbps = 0; State.viewers = 0

        if (mode == MODE_STREAM) {
            // Closing this stream also closes the read end of the pipe.
            val inp = ParcelFileDescriptor.AutoCloseInputStream(pipe!![0])
            Thread({ pump(inp) }, "ltz-pump").apply { isDaemon = true; start() }
            Thread({ sender(url, title) }, "ltz-send").apply { isDaemon = true; start() }
        }
        Log.i(TAG, "live started mode=$mode ${w}x$h audio=$wantAudio")
    }

    // читает хвост записи → очередь (медленный канал не тормозит энкодер)
    private fun pump(inp: InputStream) {
        // The buffer is reused on every read, hence the copy for each queued chunk.
        val buf = ByteArray(64 * 1024)
        try {
            while (true) {
                val n = inp.read(buf)
                if (n < 0) break
                if (n == 0) continue
                val chunk = buf.copyOf(n)
                // When the queue is full, the oldest chunk is removed and counted in dropped until
                // the new one fits. The encoder is never blocked by the network.
                while (!chunkQueue.offer(chunk)) { chunkQueue.poll(); State.dropped++ }
            }
        } catch (e: Exception) { if (!stopping) Log.w(TAG, "pump ${e.message}") }
        try { inp.close() } catch (_: Exception) {}
    }

    // шлёт сегменты на сайт; при обрыве — переподключение с sid
    private fun sender(base: String, title: String) {
        // The delay doubles after each failed or dropped connection: 1 s, 2 s, 4 s, 8 s, then
        // stays at 8 s. A successful connect resets it to 1 s.
        var backoff = 1000L
        while (!stopping) {
            try {
                val sidPart = if (sid.isNotBlank()) "&sid=" + Uri.encode(sid) else ""
                // The parts are appended with "&", so base must already contain a query string.
                val u = base + sidPart +
                    "&title=" + Uri.encode(title)
                // Unknown message types or malformed JSON are ignored. A "hello" without a sid
                // keeps the current one.
                val c = WsClient(u) { msg ->
                    try {
                        val j = JSONObject(msg)
                        when (j.optString("type")) {
                            "hello" -> sid = j.optString("sid", sid)
                            "stat" -> { State.kbps = j.optInt("kbps"); State.viewers = j.optInt("viewers") }
                        }
                    } catch (_: Exception) {}
                }
                c.connect(); ws = c
                State.connected = true; State.error = ""; backoff = 1000
                while (!stopping && c.open) {
                    // The 500 ms timeout lets the loop notice stopping or a closed socket even
                    // when no data arrives.
                    val chunk = chunkQueue.poll(500, TimeUnit.MILLISECONDS) ?: continue
                    c.sendBinary(chunk)
                    State.sentBytes += chunk.size
                }
                // On a normal stop the server gets a "stop" text before the socket closes, and the
                // loop exits without counting a reconnect.
                if (stopping) { try { c.sendText("stop") } catch (_: Exception) {}; c.close(); break }
            } catch (e: Exception) {
                Log.w(TAG, "ws ${e.message}")
                // An error message containing 403 is reported as an invalid stream key. Every
                // other failure is shown as a reconnecting notice.
                State.error = if ((e.message ?: "").contains("403")) "Нет доступа: ключ эфира недействителен"
                              else "Нет связи, переподключаюсь…"
            }
            State.connected = false
            try { ws?.close() } catch (_: Exception) {}
            if (stopping) break
            // Counts every retry, including retries after a connection that worked for a while.
            State.reconnects++
            Thread.sleep(backoff); backoff = min(backoff * 2, 8000)
        }
        State.connected = false
    }

    /**
     * running is cleared before stopAll so State already shows the stopped state while the error
     * is visible.
     */
    private fun fail(msg: String) { State.error = msg; State.running = false; stopAll() }

    private fun stopAll() {
        // Later calls return immediately, so the projection callback, the notification action,
        // fail and onDestroy can all trigger this safely.
        if (stopping) return
        stopping = true
        // каждый шаг остановки — в своём try, чтобы сбой одного не мешал остальным
        try { overlay?.hide() } catch (_: Exception) {}
        overlay = null
        // Read now because State.overlay is reset further down before the toast check.
        val wasOverlay = State.overlay
        // recOk stays true only if a recorder existed and stop did not throw. MediaRecorder.stop
        // throws when no valid data was written, or when setup failed before start.
        var recOk = recorder != null
        try { recorder?.stop() } catch (e: Exception) { Log.w(TAG, "stop ${e.message}"); recOk = false }
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        try { virtualDisplay?.release() } catch (_: Exception) {}
        try { projection?.stop() } catch (_: Exception) {}
        // Closing the write end gives the pump thread end of stream, so it exits its loop.
        try { pipe?.get(1)?.close() } catch (_: Exception) {}
        // If setup failed, the pump never took the read end (running is set only after that), so
        // it is closed here.
        if (!State.running) try { pipe?.get(0)?.close() } catch (_: Exception) {}
        try { recPfd?.close() } catch (_: Exception) {}
        // отпустить запись в Галерее (IS_PENDING=0)
        recUri?.let { uri ->
            try {
                // Неудачная запись (пустой или битый файл) — убрать из Галереи, а не показывать.
                if (!recOk) { contentResolver.delete(uri, null, null); return@let }
                val cv = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                contentResolver.update(uri, cv, null, null)
                // savedTo is set only if the update succeeded.
                State.savedTo = "Галерея: DCIM/LT Zapis"
            } catch (_: Exception) {}
        }
        // чтобы Галерея/Файлы показали файл сразу
        recFile?.let { f ->
            if (!recOk) { f.delete(); State.savedTo = ""; return@let }
            try { MediaScannerConnection.scanFile(this, arrayOf(f.absolutePath), arrayOf("video/mp4"), null) } catch (_: Exception) {}
        }

        // Удачная запись экрана — сразу в разбор.
        if (State.mode == MODE_RECORD && recOk) {
            // Prefers the MediaStore uri and falls back to a file uri on older versions. Streams
            // never reach this branch.
            val uri = recUri ?: recFile?.let { Uri.fromFile(it) }
            if (uri != null) {
                try { ReviewNotifier.offer(this, uri, recName, "screen") }
                catch (e: Exception) { Log.w(TAG, "review offer", e) }
            }
        }
        // после записи с оверлеем — тост о результате
        if (wasOverlay && recOk) {
            try {
                Toast.makeText(this, ReviewLogic.afterStopToast(true), Toast.LENGTH_LONG).show()
            } catch (_: Exception) {}
        }
        State.overlay = false; State.paused = false

        try { wakeLock?.release() } catch (_: Exception) {}
        // Read before running is cleared. mode itself is left as it was, so State still reports
        // the last session's mode.
        val isStream = State.mode == MODE_STREAM
        // для эфира ждём ~1.5с, потом закрываем ws
        Thread {
            // In stream mode the close waits 1.5 s so the sender thread can send its own "stop"
            // first. It runs off the main thread to avoid blocking it.
            if (isStream) Thread.sleep(1500)
            try { ws?.close() } catch (_: Exception) {}
        }.start()

        State.running = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Covers the case where the system destroys the service without any stop request.
     */
    override fun onDestroy() { if (!stopping) stopAll(); super.onDestroy() }
}
