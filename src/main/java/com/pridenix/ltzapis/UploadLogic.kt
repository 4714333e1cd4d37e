/*
 * Holds pure helpers for chunked uploading. chunkCount and chunkLen split a file size into
 * fixed-size pieces, missing lists the chunk indices not yet received, and percent reports
 * progress. next maps an HTTP status to OK, RETRY or FAIL, and human turns a status into a user
 * message, preferring the server's text. Auto-upload is gated by mayUpload, which needs both the
 * auto flag and owner credentials. Two further helpers map EV values to slider steps and labels.
 */
package com.pridenix.ltzapis

import java.util.Locale
import kotlin.math.roundToInt

/** Чистая логика отправки: разрез на чанки, классификация
 *  ответа сервера и правило "слать ли вообще". */
object UploadLogic {

    // ===== разрез файла на чанки =====
    fun chunkCount(size: Long, chunk: Int): Int =
        if (size <= 0 || chunk <= 0) 0 else ((size + chunk - 1) / chunk).toInt()

    /** Длина чанка [idx] в файле [size], режем по [chunk] байт. 0 = такого чанка нет. */
    fun chunkLen(size: Long, chunk: Int, idx: Int): Int {
        // The offset is computed in Long so idx·chunk cannot overflow Int; for example, size 10
        // with chunk 4 gives length 2 at idx 2 and 0 at idx 3.
        val off = idx.toLong() * chunk
        return if (idx < 0 || off >= size) 0 else minOf(chunk.toLong(), size - off).toInt()
    }

    /** Индексы из 0 until [total], которых нет среди [received]. */
    fun missing(total: Int, received: Collection<Int>): List<Int> {
        // A hash set gives constant-time lookups; duplicates and out-of-range values in received
        // have no effect.
        val have = received.toHashSet()
        return (0 until total).filter { it !in have }
    }

    /**
     * For example, done 1 of size 3 gives 33.33, which rounds to 33; the clamp turns done above
     * size into 100.
     */
    fun percent(done: Long, size: Long): Int =
        if (size <= 0) 0 else (done * 100.0 / size).roundToInt().coerceIn(0, 100)

    /** Байты строчной hex-строкой. */
    fun hex(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        for (x in b) {
            // The mask undoes sign extension, so byte −1 becomes 255 and prints as "ff"; the high
            // nibble comes first.
            val v = x.toInt() and 0xff
            sb.append("0123456789abcdef"[v ushr 4]).append("0123456789abcdef"[v and 15])
        }
        return sb.toString()
    }

    // ===== авто-отправка по умолчанию ВЫКЛЮЧЕНА =====
    /** Авто-отправка выключена. */
    fun shouldAutoUpload(): Boolean = false

    // ===== кому и когда разрешена авто-отправка =====
    /** Нужны непустые имя и токен Telegram и токен сессии, начинающийся с "bt_". */
    fun ownerReady(tgName: String, tgToken: String, liveToken: String): Boolean =
        tgName.isNotBlank() && tgToken.isNotBlank() && liveToken.startsWith("bt_")

    /** Авто-отправка включена и владелец готов. */
    fun mayUpload(auto: Boolean, tgName: String, tgToken: String, liveToken: String): Boolean =
        auto && ownerReady(tgName, tgToken, liveToken)

    // ===== классификация ответа сервера =====
    /** Что делать после ответа: OK — готово, RETRY — повторить, FAIL — отказ. */
    enum class Next { OK, RETRY, FAIL }

    // 2xx → OK; 403/400/413 — отказ навсегда → FAIL; остальное (5xx/сеть) — временное падение → RETRY.
    fun next(code: Int): Next = when {
        code in 200..299       -> Next.OK
        // Only these three codes are permanent; 0, 5xx and any other non-2xx code, such as 404,
        // fall through to RETRY.
        code == 403 || code == 400 || code == 413 -> Next.FAIL
        else                   -> Next.RETRY
    }

    /**
     * A non-blank server message always wins; otherwise the code chooses the text, with 0 meaning
     * no network.
     */
    fun human(code: Int, server: String): String = server.ifBlank {
        when (code) {
            0 -> "Нет сети — докачаю, когда появится"
            403 -> "Отправка доступна только Ивану (вход через Telegram)"
            // 507 is matched before the generic 5xx branch, so it gets its own message.
            507 -> "На сервере мало места — попробую позже"
            else -> if (code >= 500) "Сервер занят — попробую позже" else "Не получилось, попробую ещё раз"
        }
    }

    // ===== слайдер оценки: шаг -> EV =====
    /** Индекс шага для [ev], зажатый в [lo..hi]; при step <= 0 или lo > hi — 0. */
    fun evIndex(ev: Float, step: Float, lo: Int, hi: Int): Int =
        if (step <= 0f || lo > hi) 0 else (ev / step).roundToInt().coerceIn(lo, hi)

    /** Подпись шага: "+0.7 EV"/"-0.3 EV", ноль — "0 EV". */
    fun evLabel(idx: Int, step: Float): String =
        String.format(Locale.US, "%+.1f EV", idx * step).replace("+0.0", "0").replace("-0.0", "0")
}
