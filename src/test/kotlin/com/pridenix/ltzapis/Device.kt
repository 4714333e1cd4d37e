/* Заглушки устройства для хоста Robolectric: проекция экрана и кодер записи (тесты LiveService). */
package com.pridenix.ltzapis

import android.content.Intent
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.view.Surface
import java.io.FileOutputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaRecorder

/** Устройство, которого у хоста нет: проекция экрана (согласие дано) без вывода. */
@Implements(MediaProjectionManager::class)
class DeviceProjectionManager {
    @Implementation protected fun getMediaProjection(code: Int, data: Intent): MediaProjection =
        Shadow.newInstanceOf(MediaProjection::class.java)
}

@Implements(MediaProjection::class)
class DeviceProjection {
    @Implementation protected fun registerCallback(cb: MediaProjection.Callback, h: Handler?) {}
    @Implementation protected fun createVirtualDisplay(name: String, w: Int, h: Int, dpi: Int, flags: Int, s: Surface?,
                                                      cb: VirtualDisplay.Callback?, hd: Handler?): VirtualDisplay? = null
    @Implementation protected fun stop() {}
}

/** Кодер записи: пока идёт запись, пишет в выход порции байт, как настоящий кодер — поток. */
@Implements(MediaRecorder::class)
class DeviceRecorder : ShadowMediaRecorder() {
    @Volatile private var on = false
    @Implementation override fun start() {
        super.start(); on = true
        val out = outputFileDescriptor?.let { FileOutputStream(it) } ?: FileOutputStream(outputPath)
        Thread { try { while (on) { out.write(ByteArray(16 * 1024) { it.toByte() }); Thread.sleep(25) } } catch (_: Exception) {} }.start()
    }
    /** Настоящий кодер бросает, если stop пришёл до start (подготовка сорвалась). */
    @Implementation override fun stop() { val was = on; on = false; super.stop(); if (!was) throw IllegalStateException("stop before start") }
    /** refuse: кодер не готовится (размер или формат не поддержан). */
    @Implementation override fun prepare() { if (refuse) throw IOException("prepare failed"); super.prepare() }
    companion object { @Volatile var refuse = false }
}
