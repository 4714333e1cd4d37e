/*
 * Starts MainActivity, or NewsActivity when ltz.start is news, with camera and microphone granted.
 * It runs the clock for ltz.seconds (default 5) and saves a picture of the window under target.
 */
package com.pridenix.ltzapis

import android.Manifest
import com.pridenix.ltzapis.Host.png
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Запуск приложения на хосте Robolectric (не тест: в mvn test не входит).
 * mvn -B -q test -Dtest=StartApp [-Dltz.start=news] [-Dltz.seconds=5]
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartApp {
    @Test fun start() {
        Host.platform()
        Host.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val news = System.getProperty("ltz.start") == "news"
        val a = Robolectric.buildActivity(if (news) NewsActivity::class.java else MainActivity::class.java).setup().get()
        // Seconds become milliseconds for the virtual clock; a non-numeric value throws.
        Host.run((System.getProperty("ltz.seconds") ?: "5").toLong() * 1000)
        val f = File("target/screen-${if (news) "news" else "main"}.png").absoluteFile
        a.png(f)
        println("LT Zapis: снимок окна — $f")
    }
}
