/*
 * Uploads a recorded video to a server in the background through WorkManager, resuming across runs
 * instead of starting over. The companion `enqueue` schedules a unique job per URI. `doWork` then
 * runs in order: measure and hash the file, POST `init`, send only the chunks the server lacks,
 * then POST `complete`. The SHA‑256 is cached in CamSettings under the URI plus size, so retries
 * do not rehash. Every exit goes through `done`, `retry` or `fail`, which set the shared
 * last-status line and replace the progress notification with a final one.
 */
package com.pridenix.ltzapis

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Фоновая доставка записи на сервер: файл режется на части и уходит ДРОБНО
 * (init → chunk×N → complete), каждая часть со своей SHA‑256. Уже принятые сервером
 * части повторно не отправляются.
 */
class UploadWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    /**
     * The application context is used so that the settings, notifications and content resolver do
     * not depend on the caller's context.
     */
    private val app: Context = ctx.applicationContext
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val s = CamSettings(app)
    private val remote = Remote(app)

    /**
     * The notification id is recomputed per job in doWork. The default only holds until then.
     */
    private var nid = 4100
    private var name = "запись"
    /**
     * Starts at -1 so the first progress call always publishes, even at 0%.
     */
    private var lastPct = -1

    companion object {
        const val TAG = "LTZapis"
        const val CH = "ltz_upload"
        const val K_URI = "uri"
        const val K_KIND = "kind"
        const val K_NAME = "name"
        /**
         * Checked against runAttemptCount. With 30 s exponential backoff, 60 attempts can span a
         * long time before the job gives up.
         */
        private const val MAX_ATTEMPTS = 60

        /** Готов ли владелец (данные входа через Telegram) к загрузке. */
        fun ownerReady(ctx: Context): Boolean {
            val a = ctx.applicationContext
            val r = Remote(a)
            // A missing "bt" entry becomes an empty string, so UploadLogic always receives
            // non-null values.
            val bt = a.getSharedPreferences("ltz_live", Context.MODE_PRIVATE).getString("bt", "") ?: ""
            return UploadLogic.ownerReady(r.tgName, r.tgToken, bt)
        }

        /** Поставить файл в очередь на загрузку. false — владелец не готов или постановка не удалась. */
        fun enqueue(ctx: Context, uri: Uri, kind: String, name: String): Boolean {
            val a = ctx.applicationContext
            return try {
                val s = CamSettings(a)
                // The owner check runs before any work is scheduled, so an unready owner leaves
                // nothing queued.
                if (!ownerReady(a)) return false
                // With wifiOnly set, the job waits for an unmetered network.
                val net = if (s.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
                val cons = Constraints.Builder().setRequiredNetworkType(net).build()
                val data = Data.Builder()
                    .putString(K_URI, uri.toString())
                    .putString(K_KIND, kind)
                    .putString(K_NAME, name)
                    .build()
                val req = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                    .setConstraints(cons)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .setInputData(data)
                    .addTag("ltz-upload")
                    .build()
                // The work name is keyed by URI and uses KEEP, so enqueuing the same recording
                // again while it is pending or running adds no second job.
                WorkManager.getInstance(a).enqueueUniqueWork("ltz-up-$uri", ExistingWorkPolicy.KEEP, req)
                s.lastStatus =
                    "⏳ $name — в очереди на сервер" + (if (s.wifiOnly) " (по Wi‑Fi)" else "")
                // The whole body is wrapped, so any exception (including from WorkManager) is
                // logged and reported as false rather than thrown to the caller.
                true
            } catch (e: Exception) { Log.w(TAG, "upload enqueue", e); false }
        }
    }

    override fun doWork(): Result {
        val uriStr = inputData.getString(K_URI) ?: return Result.failure()
        val uri = Uri.parse(uriStr)
        val kind = inputData.getString(K_KIND) ?: "camera"
        name = inputData.getString(K_NAME) ?: "LT_video.mp4"
        // Masking with 0x7FF gives 0..2047, so ids are the even numbers 4100..8194; the odd
        // neighbour nid+1 is reserved for this job's final notification.
        nid = 4100 + 2 * (uriStr.hashCode() and 0x7FF)

        // без токена Telegram загружать нельзя
        if (remote.tgToken.isBlank()) {
            // This check comes before the attempt limit, so a missing token fails at once on any
            // attempt.
            return fail("Войдите через Telegram, чтобы отправить запись")
        }
        if (runAttemptCount >= MAX_ATTEMPTS) return fail("Не удалось загрузить после многих попыток. Файл в Галерее")

        channel()
        // Foreground promotion is best effort; if it throws, the upload still continues as
        // ordinary background work.
        try { setForegroundAsync(fgInfo("Готовлю загрузку…", -1)) } catch (e: Exception) { Log.w(TAG, "upload fg: ${e.message}") }
        val base = remote.cached().apiBase.trimEnd('/') + "/upload"

        try {
            val size = fileSize(uri) ?: return fail("Файл не найден в Галерее")
            if (size <= 0) return fail("Пустой файл — нечего загружать")
            // Including the size means a file rewritten at a different length gets a fresh hash
            // instead of a stale cached one.
            val docKey = "$uri|$size"
            var sha = s.shaCache(docKey)
            if (sha.isBlank()) { sha = sha256(uri); s.putShaCache(docKey, sha) }

            val mime = "video/mp4"
            val initBody = JSONObject()
                .put("filename", name).put("size", size).put("sha256", sha)
                .put("mime", mime).put("kind", kind)
                .put("device_id", remote.deviceId).put("tg_token", remote.tgToken)
                .put("app_version", "1.18").put("model", Build.MANUFACTURER + " " + Build.MODEL)

            // 1) init
            val r = post("$base/init", initBody)
            when (UploadLogic.next(r.code)) {
                UploadLogic.Next.FAIL -> return fail(UploadLogic.human(r.code, r.err()))
                UploadLogic.Next.RETRY -> return retry(UploadLogic.human(r.code, r.err()))
                else -> {} // OK
            }
            val j = r.json ?: return retry("Сервер ответил непонятно — повторю")
            // The server already has this exact file, so nothing is sent.
            if (j.optBoolean("done")) return done(s, docKey) // файл уже на сервере

            val uid = j.optString("upload_id")
            val chunkSize = j.optInt("chunk_size", 8 * 1024 * 1024)
            // The server's chunk count wins; the local count is only a fallback when "chunks" is
            // absent.
            val total = j.optInt("chunks", UploadLogic.chunkCount(size, chunkSize))
            val recv = mutableListOf<Int>()
            j.optJSONArray("received")?.let { a -> for (i in 0 until a.length()) recv.add(a.optInt(i)) }
            val todo = UploadLogic.missing(total, recv)
            // The lengths of the chunks still to send. For example, with a 20 MiB file and 12 MiB
            // missing, sent starts at 8 MiB.
            val leftBytes = todo.sumOf { UploadLogic.chunkLen(size, chunkSize, it).toLong() }
            var sent = size - leftBytes
            progress(sent, size)

            // 2) заливаем недостающее
            val pfd = app.contentResolver.openFileDescriptor(uri, "r") ?: return fail("Файл не найден в Галерее")
            ParcelFileDescriptor.AutoCloseInputStream(pfd).use { fis ->
                val ch = fis.channel
                for (idx in todo) {
                    // This is checked once per chunk, so a stop request takes effect between
                    // chunks, not mid-request.
                    if (isStopped) return Result.retry() // работу остановила система — повтор позже
                    val len = UploadLogic.chunkLen(size, chunkSize, idx)
                    val buf = ByteBuffer.allocate(len)
                    // The read is positioned absolutely. For example, index 2 with 8 MiB chunks
                    // starts at byte 16777216, so skipped chunks cost no reads.
                    ch.position(idx.toLong() * chunkSize)
                    while (buf.hasRemaining()) { if (ch.read(buf) < 0) break }
                    // A short read means the file is now shorter than the recorded size. The
                    // cached hash is dropped so the next run rehashes.
                    if (buf.hasRemaining()) { s.dropShaCache(docKey); return fail("Файл изменился во время загрузки") }
                    val r2 = putChunk("$base/$uid/chunk?index=$idx", buf.array())
                    when (UploadLogic.next(r2.code)) {
                        UploadLogic.Next.FAIL -> return fail(UploadLogic.human(r2.code, r2.err()))
                        UploadLogic.Next.RETRY -> return retry(UploadLogic.human(r2.code, r2.err()))
                        // Progress advances only after the server accepts a chunk, so it never
                        // counts bytes that may need resending.
                        UploadLogic.Next.OK -> { sent += len; progress(sent, size) }
                    }
                }
            }

            // 3) complete
            notifyLine("Проверяю файл на сервере…", 100)
            val rc = post("$base/$uid/complete",
                JSONObject().put("device_id", remote.deviceId).put("tg_token", remote.tgToken))
            // Success needs both a 2xx status and "done": true; a 2xx without it falls through to
            // retry.
            if (rc.code in 200..299) {
                val jc = rc.json
                if (jc != null && jc.optBoolean("done")) return done(s, docKey)
            }
            // сервер просит начать заново — сбросить кэш хеша
            val jc2 = rc.json
            // On "restart" the hash is dropped so the next run recomputes it before a fresh init.
            if (jc2 != null && jc2.optBoolean("restart")) s.dropShaCache(docKey)
            return if (UploadLogic.next(rc.code) == UploadLogic.Next.FAIL)
                fail(UploadLogic.human(rc.code, rc.err()))
            else retry(UploadLogic.human(rc.code, rc.err()))
        } catch (e: IOException) {
            Log.w(TAG, "upload io: ${e.message}")
            // Network errors, including from the hash pass and a null stream, are retried rather
            // than failed.
            return retry("Нет сети — докачаю, когда появится")
        } catch (e: SecurityException) {
            // Lost permission on the URI will not fix itself, so it fails instead of retrying.
            return fail("Нет доступа к файлу в Галерее")
        } catch (e: Exception) {
            Log.w(TAG, "upload", e)
            return retry("Не получилось, попробую ещё раз")
        }
    }

    private fun done(s: CamSettings, docKey: String): Result {
        s.dropShaCache(docKey)
        s.lastStatus = "✅ $name — на сервере во входящих (без публикации)"
        // Any error while marking the review entry is swallowed, so the upload still reports
        // success.
        try { inputData.getString(K_URI)?.let { p -> ReviewStore(app).markUploaded(p) } } catch (_: Exception) {}
        finalNote("✅ На сервере во входящих", "Публикации нет: $name")
        return Result.success()
    }

    // ---------- HTTP ----------
    private fun open(url: String, method: String): HttpURLConnection {
        val cn = URL(url).openConnection() as HttpURLConnection
        // The long read timeout allows for the server processing a whole chunk before it replies.
        cn.connectTimeout = 15000; cn.readTimeout = 90000
        cn.requestMethod = method; cn.useCaches = false
        cn.setRequestProperty("User-Agent", "LTZapis/1.18")
        cn.setRequestProperty("Accept", "application/json")
        cn.setRequestProperty("X-LTZ-Dev", remote.deviceId)
        cn.setRequestProperty("X-LTZ-Tg", remote.tgToken)
        return cn
    }

    private fun read(cn: HttpURLConnection): Resp {
        val code = cn.responseCode
        val body = try {
            // Non-2xx bodies come from errorStream, which may be null. Either way, an unreadable
            // or non-JSON body leaves json null while the code is kept.
            val st = if (code in 200..299) cn.inputStream else cn.errorStream
            st?.bufferedReader()?.use { it.readText() }
        } catch (_: IOException) { null }
        cn.disconnect()
        return Resp(code, body?.let { runCatching { JSONObject(it) }.getOrNull() })
    }

    private class Resp(val code: Int, val json: JSONObject?) {
        /**
         * This yields an empty string when there is no JSON or no "error" field, so callers can
         * always pass it on.
         */
        fun err(): String = json?.optString("error", "") ?: ""
    }

    private fun post(url: String, body: JSONObject): Resp {
        val cn = open(url, "POST")
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        cn.doOutput = true
        // Fixed-length streaming sends the known byte count without buffering the whole body in
        // the connection.
        cn.setFixedLengthStreamingMode(bytes.size)
        cn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // A dropped network while writing or reading the code still releases the connection.
        try { cn.outputStream.use { it.write(bytes) }; return read(cn) }
        catch (e: IOException) { cn.disconnect(); throw e }
    }

    private fun putChunk(url: String, data: ByteArray): Resp {
        val cn = open(url, "POST")
        cn.doOutput = true
        cn.setFixedLengthStreamingMode(data.size)
        cn.setRequestProperty("Content-Type", "application/octet-stream")
        val h = java.security.MessageDigest.getInstance("SHA-256").digest(data)
        // The chunk's own hash lets the server check each part separately from the whole-file
        // sha256 sent in init.
        cn.setRequestProperty("X-Chunk-Sha256", UploadLogic.hex(h))
        // A dropped network while writing or reading the code still releases the connection.
        try { cn.outputStream.use { it.write(data) }; return read(cn) }
        catch (e: IOException) { cn.disconnect(); throw e }
    }

    // ---------- SHA-256 ----------
    private fun sha256(uri: Uri): String {
        notifyLine("Проверяю файл…", -1)
        val md = java.security.MessageDigest.getInstance("SHA-256")
        app.contentResolver.openInputStream(uri)?.use { inp ->
            val buf = ByteArray(1024 * 1024)
            // The file is read in 1 MiB blocks, so memory stays flat regardless of file size.
            while (true) { val n = inp.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        } ?: throw IOException("no stream")
        return UploadLogic.hex(md.digest())
    }

    private fun fileSize(uri: Uri): Long? = try {
        // Any failure, or a missing file, gives null, which doWork reports as "not found". A
        // statSize of -1 for a non-regular file then fails as "empty".
        if (uri.scheme == "file") File(uri.path ?: "").let { if (it.exists()) it.length() else null }
        else app.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize }
    } catch (_: Exception) { null }

    // ---------- уведомления ----------
    private fun channel() {
        // The channel is created only once; later calls find it and do nothing.
        if (nm.getNotificationChannel(CH) == null)
            nm.createNotificationChannel(NotificationChannel(CH, "Загрузка записей на сервер", NotificationManager.IMPORTANCE_LOW))
    }

    private fun build(title: String, text: String, pct: Int, ongoing: Boolean): Notification {
        val pi = PendingIntent.getActivity(app, 3, Intent(app, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
        val b = Notification.Builder(app, CH)
            .setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle(title)
            .setContentText(text).setOngoing(ongoing).setOnlyAlertOnce(true).setContentIntent(pi)
            .setAutoCancel(!ongoing)
        // A negative pct gives an indeterminate bar at 0; otherwise 0..100 is shown as is.
        if (ongoing) b.setProgress(100, pct.coerceAtLeast(0), pct < 0)
        return b.build()
    }

    private fun fgInfo(text: String, pct: Int) =
        build("⬆️ Загружаю $name", text, pct, true).let {
            // On API 29 and later, the foreground type is declared as data sync.
            if (Build.VERSION.SDK_INT >= 29) ForegroundInfo(nid, it, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else ForegroundInfo(nid, it)
        }

    private fun notifyLine(text: String, pct: Int) {
        // Posts to the same id as the foreground notification, so it updates that notification
        // instead of adding another.
        try { nm.notify(nid, build("⬆️ Загружаю $name", text, pct, true)) } catch (_: Exception) {}
    }

    private fun progress(sent: Long, size: Long) {
        val p = UploadLogic.percent(sent, size)
        // Updates happen only when the integer percent changes, which limits settings writes and
        // notification posts to about 101 per upload.
        if (p == lastPct) return
        lastPct = p
        s.lastStatus = "⬆️ $name — загружаю… $p%"
        val mb = 1024 * 1024L
        // Megabytes use integer division, so 5.9 MiB shows as 5.
        notifyLine("Загружаю… $p% (${sent / mb} из ${size / mb} МБ)", p)
    }

    private fun finalNote(title: String, text: String) {
        try {
            // The ongoing notification is removed and the outcome is posted on nid+1, so it
            // survives as a dismissible note.
            nm.cancel(nid)
            nm.notify(nid + 1, build(title, text, 100, false))
        } catch (_: Exception) {}
    }

    private fun retry(msg: String): Result {
        s.lastStatus = "📶 $name — $msg"
        // WorkManager reschedules with the 30 s exponential backoff set in enqueue.
        finalNote("⏳ Докачаю позже", msg); return Result.retry()
    }

    private fun fail(msg: String): Result {
        s.lastStatus = "❌ $name — $msg"
        // A failure result is final: WorkManager does not run this job again.
        finalNote("❌ Запись не отправлена", msg); return Result.failure()
    }
}
