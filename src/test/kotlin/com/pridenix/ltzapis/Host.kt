package com.pridenix.ltzapis

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.cert.X509Certificate
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Хост Robolectric: то, что на телефоне даёт платформа, и общие шаги тестов. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    fun platform() {
        stub()
        // Android сверяет имя хоста с сертификатом (SAN); у JDK проверка по умолчанию отказывает всем.
        HttpsURLConnection.setDefaultHostnameVerifier { h, s ->
            (s.peerCertificates[0] as X509Certificate).subjectAlternativeNames?.any { it[1] == h } == true }
        // Кадры Choreographer — только по ходу часов: бесконечная прокрутка суфлёра не крутит idle() вечно.
        ShadowChoreographer.setPaused(true)
    }

    /** Заглушка серверов: если на 127.0.0.1:443 никто не слушает — дочерний процесс до конца JVM. */
    private fun stub() {
        try { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 1000) }; return } catch (e: IOException) {}
        val log = File("target/stub.log")
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/server/StubServer.java")
            .redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        repeat(1200) { if (!p.isAlive || "stub ready" in log.readText()) return; Thread.sleep(100) }
    }

    /** Вход через Telegram у заглушки, как его делает приложение: tg-start, затем tg-status. */
    fun signIn(): Remote = Remote(app).apply {
        val c = cached(); tgStart(c)
        tgStatus(c)!!.let { tgToken = it.getString("token"); tgName = it.getString("name") }
    }

    fun grant(vararg p: String) = shadowOf(app).grantPermissions(*p)

    /** Главный поток вперёд на ms по кадру (16 мс), с паузами, чтобы фоновые потоки (сеть, запись) успели. */
    fun run(ms: Long) {
        for (t in 0 until ms step 16) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); if (t % 96 == 0L) Thread.sleep(10) }
    }

    /** Ждать до [ms] реального времени, пока не выполнится условие. */
    fun until(ms: Long = 20_000, ok: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { run(100); if (ok()) return true }
        return false
    }

    fun View.tree(): List<View> = listOf(this) + (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList())
    inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

    /** Видимый элемент с текстом, начинающимся с [t]. */
    fun View.byText(t: String): TextView = all<TextView>().first { it.text.startsWith(t) && it.isShown }

    fun Activity.tap(t: String) { window.decorView.byText(t).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /** Снимок окна в PNG (нативная графика). */
    fun Activity.png(f: File): Bitmap {
        val v = window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(b))
        f.parentFile?.mkdirs(); f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return b
    }
}
