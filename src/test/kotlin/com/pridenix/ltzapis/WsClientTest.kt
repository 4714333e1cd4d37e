/*
 * Tests WsClient against a hand-made WebSocket server on a loopback socket. The accept helper
 * reads the HTTP upgrade request up to the empty line and answers with a chosen status. The frame
 * helper reads one client frame, requires the mask bit, handles 16- and 64-bit lengths, and
 * unmasks the payload. One test covers the handshake, masked frames of each length form, incoming
 * text, the pong reply and the close exchange. The other expects connect to fail when the status
 * is not 101.
 */
package com.pridenix.ltzapis

import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Фальшивый сервер на 127.0.0.1: принимает upgrade и разбирает кадры клиента.
@RunWith(RobolectricTestRunner::class)
class WsClientTest {
    /**
     * Port 0 picks any free port, and the backlog of 1 serves the single client each test opens.
     */
    private val srv = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
    private val url = "ws://127.0.0.1:${srv.localPort}/live?room=1"
    @After fun down() = srv.close()

    /** Принимает клиента, читает запрос до пустой строки и отвечает [status]. */
    private fun accept(status: String): Pair<Socket, List<String>> {
        // The 5 s read timeout stops a client that never finishes its request from hanging the
        // test.
        val p = srv.accept().apply { soTimeout = 5000 }
        val ins = p.getInputStream(); val lines = ArrayList<String>(); val sb = StringBuilder()
        while (true) {
            // CR is skipped so that lines split on LF alone. An empty line ends the headers.
            val c = ins.read(); if (c == '\r'.code) continue
            if (c != '\n'.code) { sb.append(c.toChar()); continue }
            if (sb.isEmpty()) break; lines += sb.toString(); sb.clear()
        }
        p.getOutputStream().write("HTTP/1.1 $status\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n".toByteArray())
        return p to lines
    }

    /** Кадр клиента: (первый байт, 7-битная длина, снятый с маски payload); маска обязательна. */
    private fun frame(i: DataInputStream): Triple<Int, Int, ByteArray> {
        val b0 = i.readUnsignedByte(); val b1 = i.readUnsignedByte()
        // Every client frame must set the mask bit 0x80 in its second byte.
        assertEquals(0x80, b1 and 0x80)
        // 126 means a 2-byte length follows, 127 means an 8-byte length follows, and any other
        // value is the length itself.
        val n = when (b1 and 0x7F) { 126 -> i.readUnsignedShort().toLong(); 127 -> i.readLong(); else -> (b1 and 0x7F).toLong() }
        val m = ByteArray(4).also { i.readFully(it) }; val p = ByteArray(n.toInt()).also { i.readFully(it) }
        // Each payload byte is XORed with mask byte k mod 4.
        for (k in p.indices) p[k] = (p[k].toInt() xor m[k and 3].toInt()).toByte()
        return Triple(b0, b1 and 0x7F, p)
    }

    @Test fun framesGoOutMaskedAndPingsCloseAreAnswered() {
        val got = Collections.synchronizedList(ArrayList<String>())
        val c = WsClient(url) { got += it }
        // connect blocks until the handshake ends, so it runs on its own thread while this thread
        // accepts.
        val t = thread { c.connect(3000) }
        val (p, req) = accept("101 Switching Protocols"); t.join(5000)
        assertEquals("GET /live?room=1 HTTP/1.1", req[0])
        assertTrue(req.contains("Host: 127.0.0.1") && req.contains("Sec-WebSocket-Version: 13") &&
            req.any { it.matches(Regex("Sec-WebSocket-Key: [A-Za-z0-9+/]{22}==")) })
        assertTrue(c.open)
        val small = ByteArray(300) { it.toByte() }; val big = ByteArray(70_005) { (it * 7).toByte() }
        // Sends from another thread so that the 70,000-byte write cannot block before the reads
        // start. 300 bytes need the 126 form. The 70,000-byte slice taken from offset 5 exceeds
        // 65,535, so it needs 127. "привет" is 12 UTF-8 bytes.
        thread { c.sendBinary(small); c.sendBinary(big, 5, 70_000); c.sendText("привет") }
        val i = DataInputStream(p.getInputStream())
        val f1 = frame(i); val f2 = frame(i); val f3 = frame(i)
        assertEquals(listOf(0x82 to 126, 0x82 to 127, 0x81 to 12), listOf(f1, f2, f3).map { it.first to it.second })
        assertArrayEquals(small, f1.third); assertArrayEquals(big.copyOfRange(5, 70_005), f2.third)
        assertEquals("привет", String(f3.third))
        val o = p.getOutputStream()
        // Server frames are unmasked: a 2-byte text, a 200-byte text whose 16-bit length bytes are
        // 0 and 200, and a ping carrying "p".
        o.write(byteArrayOf(0x81.toByte(), 2) + "hi".toByteArray() + byteArrayOf(0x81.toByte(), 126, 0, 200.toByte()) + ByteArray(200) { 'a'.code.toByte() } +
            byteArrayOf(0x89.toByte(), 1, 'p'.code.toByte()))
        // The client must answer the ping with a pong (0x8A) that echoes its payload.
        val pong = frame(i)
        assertEquals(0x8A to "p", pong.first to String(pong.third))
        assertEquals(listOf("hi", "a".repeat(200)), got.toList())
        // An empty close must be echoed. The client then closes the socket (the read gives -1),
        // reports not open, and throws IOException on any send.
        o.write(byteArrayOf(0x88.toByte(), 0))
        val bye = frame(i)
        assertEquals(0x88 to 0, bye.first to bye.third.size)
        assertEquals(-1, i.read())
        assertFalse(c.open)
        assertThrows(IOException::class.java) { c.sendText("x") }
        p.close()
    }

    @Test fun connectFailsWithoutSwitchingProtocols() {
        val c = WsClient(url) {}
        var err: Throwable? = null
        val t = thread { try { c.connect(3000) } catch (e: Throwable) { err = e } }
        // Closing the socket once the answer is sent lets t finish. connect must throw
        // IllegalStateException whose message carries the status line.
        accept("403 Forbidden").first.use { t.join(5000) }
        assertEquals("WS: HTTP/1.1 403 Forbidden", (err as IllegalStateException).message)
        assertFalse(c.open)
    }
}
