/*
 * Drives NewsActivity end to end under Robolectric. The stub episode is written to the cache file
 * NewsRepo reads, the 🎬 picker dialog is filled in, and the player state in a.news.s is checked as
 * the virtual clock advances. Expected timings come from NewsLogic itself (chunks and autoMs at
 * 200 words per minute), so the checks follow the playback logic rather than fixed delays.
 */
package com.pridenix.ltzapis

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import com.pridenix.ltzapis.Host.all
import com.pridenix.ltzapis.Host.byText
import com.pridenix.ltzapis.Host.tap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** NewsActivity: выпуск из кэша NewsRepo, выбор в диалоге и проигрывание по шагам. */
@RunWith(RobolectricTestRunner::class)
class NewsPlaybackTest {
    @Test fun pickerChoicesPlayStepByStep() {
        Host.platform()
        val raw = File("stubs/data/episode.json").readText()
        // Pre-filling the cache file lets the activity open an episode without signing in or
        // fetching.
        File(Host.app.filesDir, "news_episode.json").writeText(raw)
        val ep = NewsLogic.parse(raw)!!
        val a = Robolectric.buildActivity(NewsActivity::class.java).setup().get()
        a.tap("🎬")
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        val v = dlg.window!!.decorView
        val boxes = v.all<CheckBox>()
        assertEquals(listOf(true, true, false), boxes.take(3).map { it.isChecked })   // defaultPick
        // Each click toggles a box, so the default true, true, false becomes true, false, true.
        boxes[1].performClick(); boxes[2].performClick()                               // → сюжеты 0 и 2
        v.all<RadioButton>().first { it.text == "По тексту" }.isChecked = true
        // Both seek bars are offset: progress 140 means 200 words per minute and progress 16 means
        // font 30, so their minimums are 60 and 14.
        val (wt, ft) = v.all<SeekBar>()
        wt.progress = 200 - 60
        assertTrue(v.byText("Темп: 200 слов/мин").isShown)
        ft.progress = 30 - 14
        boxes.first { it.text == "Субтитры" }.isChecked = false
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.run(100)

        val it0 = ep.items[0]; val ch = NewsLogic.chunks(it0.script)
        var s = a.news.s
        // After confirming, playback starts on the first picked story, at position 0 of 2 picked,
        // on its first chunk.
        assertEquals(listOf(it0.id, 0, 2, ch[0]), listOf(s.item!!.id, s.pos, s.count, s.chunk))
        assertFalse(s.showSubs || s.insert || s.noCam)
        val tv = a.window.decorView.all<Prompter>().single().all<TextView>().single()
        // The prompter holds the whole script, sized 30 times scaledDensity, which is 30sp
        // converted to pixels.
        assertEquals(it0.script to 30f * a.resources.displayMetrics.scaledDensity, tv.text.toString() to tv.textSize)

        // Advancing exactly the auto time of the first chunk at 200 wpm moves playback to the next
        // chunk.
        Host.run(NewsLogic.autoMs(ch[0], 200))
        s = a.news.s
        assertEquals(ch[1] to true, s.chunk to s.insert)                               // второй шаг — со вставкой
        // Running the durations of the remaining chunks finishes story 0, and the player moves to
        // story 2, the second picked item, at position 1.
        Host.run(ch.drop(1).sumOf { NewsLogic.autoMs(it, 200) })
        s = a.news.s
        assertEquals(listOf(ep.items[2].id, 1), listOf(s.item!!.id, s.pos))
    }
}
