/*
 * Checks the pure helpers of UploadLogic: chunk counts and lengths, the chunk indices still
 * missing, progress percent, hex text, the permission checks, how HTTP codes map to the next step
 * and to user text, and the steps and labels of the exposure slider.
 */
package com.pridenix.ltzapis

import com.pridenix.ltzapis.UploadLogic.Next
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UploadLogicTest {
    @Test fun chunksCoverTheFileOnce() {
        // 10 bytes in chunks of 4 make 3 chunks. An empty file or a zero chunk size makes 0.
        assertEquals(listOf(3, 0, 0), listOf(UploadLogic.chunkCount(10, 4), UploadLogic.chunkCount(0, 4), UploadLogic.chunkCount(10, 0)))
        // The last chunk is the remainder, 2 bytes. An index past the end, or a negative one,
        // gives 0.
        assertEquals(listOf(4, 4, 2, 0, 0), listOf(0, 1, 2, 3, -1).map { UploadLogic.chunkLen(10, 4, it) })
        // A 5 GB size must not overflow: index 4 is a full chunk and index 5 lies past the end.
        assertEquals(1_000_000_000 to 0, UploadLogic.chunkLen(5_000_000_000L, 1_000_000_000, 4) to
            UploadLogic.chunkLen(5_000_000_000L, 1_000_000_000, 5))
        // Returns the indices from 0 to n-1 that were not reported. Duplicates and the
        // out-of-range 9 are ignored.
        assertEquals(listOf(1, 3, 4), UploadLogic.missing(5, listOf(0, 2, 2, 9)))
    }

    @Test fun percentAndHex() {
        // Rounds to the nearest whole percent, caps at 100, and gives 0 when the total is 0.
        assertEquals(listOf(33, 67, 100, 0), listOf(1L to 3L, 2L to 3L, 5L to 3L, 1L to 0L).map { UploadLogic.percent(it.first, it.second) })
        assertEquals("ff001a80", UploadLogic.hex(byteArrayOf(-1, 0, 0x1a, -128)))
    }

    @Test fun uploadNeedsAutoFlagAndOwner() {
        assertFalse(UploadLogic.shouldAutoUpload())
        assertTrue(UploadLogic.mayUpload(true, "ivan", "t", "bt_1"))
        assertFalse(UploadLogic.mayUpload(false, "ivan", "t", "bt_1"))
        // Fails on a blank name, an empty second argument, or a third argument that does not start
        // with "bt_".
        assertFalse(UploadLogic.ownerReady(" ", "t", "bt_1") || UploadLogic.ownerReady("ivan", "", "bt_1") ||
            UploadLogic.ownerReady("ivan", "t", "xbt_1"))
    }

    @Test fun serverAnswersMapToNextStepAndText() {
        // 2xx means OK. 400, 403 and 413 give up. Everything else shown here, including 404, 5xx,
        // 0 and 300, retries.
        assertEquals(listOf(Next.OK, Next.OK, Next.FAIL, Next.FAIL, Next.FAIL, Next.RETRY, Next.RETRY, Next.RETRY, Next.RETRY),
            listOf(200, 299, 400, 403, 413, 404, 500, 0, 300).map { UploadLogic.next(it) })
        // A non-blank server text is used as is. A blank one falls back to a message chosen by the
        // code.
        assertEquals("своё", UploadLogic.human(500, "своё"))
        assertEquals(listOf("Нет сети — докачаю, когда появится", "Отправка доступна только Ивану (вход через Telegram)",
            "На сервере мало места — попробую позже", "Сервер занят — попробую позже", "Не получилось, попробую ещё раз"),
            listOf(0, 403, 507, 502, 404).map { UploadLogic.human(it, " ") })
    }

    @Test fun evSliderStepsAndLabels() {
        assertEquals(listOf(7, 20, -20, 0, 0), listOf(UploadLogic.evIndex(0.7f, 0.1f, -20, 20), UploadLogic.evIndex(9f, 0.1f, -20, 20),
            UploadLogic.evIndex(-9f, 0.1f, -20, 20), UploadLogic.evIndex(1f, 0f, -20, 20), UploadLogic.evIndex(1f, 0.1f, 5, 1)))
        assertEquals(listOf("+0.7 EV", "-0.3 EV", "0 EV", "+2.0 EV"), listOf(7, -3, 0, 20).map { UploadLogic.evLabel(it, 0.1f) })
    }
}
