/*
 * Talks to the stub servers through Remote and NewsRepo, checking that each parsed result equals
 * what the class then returns as its cache.
 */
package com.pridenix.ltzapis

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Конфиг и выпуск новостей с заглушки серверов (её адреса — через stubs/hosts). */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    @Before fun host() = Host.platform()

    @Test fun fetchConfigParsesAndCaches() {
        val r = Remote(Host.app)
        val c = r.fetchConfig()!!
        assertEquals(listOf("a1", "example_bot", "https://studio.example/lt-zapis-pro.html"), listOf(c.announcementId, c.tgBot, c.proUrl))
        assertEquals(3, c.banners.size)
        assertTrue(c.video.banners.any { it.qr.startsWith("https://") })
        // The cached copy must equal the fetched config.
        assertEquals(c, r.cached())
    }

    @Test fun newsFetchNeedsSignInThenCaches() {
        val repo = NewsRepo(Host.app)
        // Before sign-in, the message (the second element of the pair) asks the user to sign in.
        assertTrue(repo.fetch().second.startsWith("Сначала войдите"))
        Host.signIn()
        val (ep, msg) = repo.fetch()
        assertEquals("", msg)
        // The ids must match stubs/data/episode.json parsed with NewsLogic.
        assertEquals(NewsLogic.parse(File("stubs/data/episode.json").readText())!!.items.map { it.id }, ep!!.items.map { it.id })
        assertEquals(ep, repo.cached())
    }
}
