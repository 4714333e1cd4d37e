/*
 * Opens a WebSocket connection over a plain or TLS socket and exchanges frames with the server.
 * connect performs the HTTP upgrade synchronously. It then hands the buffered input to a daemon
 * reader thread, which decodes frames, passes text to onText, answers pings and shuts the
 * connection on a close frame or an error. Writes from any thread go through send, whose lock wl
 * keeps each frame contiguous. close shares that lock and clears sock and out, after which send
 * throws IOException.
 */
package com.pridenix.ltzapis

import android.util.Base64
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/** Минимальный WebSocket-клиент (RFC 6455) поверх Socket/SSLSocket: handshake,
 *  маскированные фреймы на отправку, входящие текстовые фреймы → onText. */
class WsClient(private val url: String, private val onText: (String) -> Unit) {
    /**
     * Set only after a successful upgrade. The reader loop runs while it stays true.
     */
    @Volatile var open = false; private set
    private var sock: Socket? = null
    private var out: OutputStream? = null
    private val rnd = SecureRandom()
    private val wl = Any()

    /** Блокирующе подключается и запускает читающий поток → onText (не на UI-треде). */
    fun connect(timeoutMs: Int = 10000) {
        val u = URI(url)
        val tls = u.scheme == "wss"
        // An explicit port wins; otherwise wss uses 443 and any other scheme uses 80.
        val port = if (u.port > 0) u.port else if (tls) 443 else 80
        var s: Socket = Socket(); s.connect(InetSocketAddress(u.host, port), timeoutMs); s.tcpNoDelay = true
        // Any failure before the reader starts closes the connected socket, so no attempt leaks it.
        try {
            if (tls) {
                val sf = SSLSocketFactory.getDefault() as SSLSocketFactory
                // Layers TLS over the already connected TCP socket, and autoClose true makes closing
                // ss close it too. After the handshake, the session is checked against the host with
                // the platform's default verifier.
                val ss = sf.createSocket(s, u.host, port, true) as SSLSocket
                ss.startHandshake()
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(u.host, ss.session)) { ss.close(); throw SSLException("hostname") }
                s = ss
            }
            // The 15 s read timeout bounds the wait for the handshake reply. It is lifted to 0 after
            // the upgrade so an idle connection does not time out in the reader.
            s.soTimeout = 15000
            val key = ByteArray(16).also { rnd.nextBytes(it) }.let { Base64.encodeToString(it, Base64.NO_WRAP) }
            val path = (u.rawPath ?: "/").ifBlank { "/" } + (if (u.rawQuery != null) "?" + u.rawQuery else "")
            val req = "GET $path HTTP/1.1\r\nHost: ${u.host}\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\nUser-Agent: LTZapis/1.18\r\n\r\n"
            s.getOutputStream().apply { write(req.toByteArray(Charsets.ISO_8859_1)); flush() }
            // The same buffered stream goes to the reader thread, since it may already hold bytes that
            // arrived after the headers.
            val ins = BufferedInputStream(s.getInputStream())
            // Keeps the status line and discards headers up to the blank line. An end of stream here
            // makes connect throw EOFException.
            val status = readLine(ins); while (true) { if (readLine(ins).isEmpty()) break }
            // A status without 101 fails with at most 40 characters of that line; the catch below
            // closes the socket.
            if (!status.contains(" 101")) throw IllegalStateException("WS: " + status.take(40))
            s.soTimeout = 0
            sock = s; out = s.getOutputStream(); open = true
            Thread({ readLoop(ins) }, "ltz-ws-rd").apply { isDaemon = true }.start()
        } catch (e: Exception) { try { s.close() } catch (_: Exception) {}; throw e }
    }

    private fun readLine(ins: InputStream): String {
        val sb = StringBuilder()
        // Reads byte by byte so nothing past the line is consumed. CR is dropped, LF ends the
        // line, and each byte maps to one char.
        while (true) { val c = ins.read(); if (c < 0) throw EOFException(); if (c == '\n'.code) break; if (c != '\r'.code) sb.append(c.toChar()) }
        return sb.toString()
    }

    private fun readFully(ins: InputStream, n: Int): ByteArray {
        val b = ByteArray(n); var off = 0
        // Loops because read may return fewer bytes than asked. An end of stream before n bytes
        // throws EOFException.
        while (off < n) { val r = ins.read(b, off, n - off); if (r < 0) throw EOFException(); off += r }
        return b
    }

    private fun readLoop(ins: InputStream) {
        try {
            while (open) {
                val h = readFully(ins, 2)
                val op = h[0].toInt() and 0x0F
                // The low 7 bits give the length. A value of 126 means a 16-bit big-endian length
                // follows, and 127 means a 64-bit one.
                var len = (h[1].toInt() and 0x7F).toLong()
                if (len == 126L) { val e = readFully(ins, 2); len = (((e[0].toInt() and 0xFF) shl 8) or (e[1].toInt() and 0xFF)).toLong() }
                else if (len == 127L) { val e = readFully(ins, 8); var v = 0L; for (b in e) v = (v shl 8) or (b.toLong() and 0xFF); len = v }
                // Payloads over 1,000,000 bytes end the loop, which also keeps len.toInt() in
                // range.
                if (len > 1_000_000) throw IllegalStateException("frame too big")
                val p = readFully(ins, len.toInt())
                when (op) {
                    // Exceptions from onText are swallowed so that one message cannot end the
                    // connection.
                    0x1 -> try { onText(String(p, Charsets.UTF_8)) } catch (_: Exception) {}
                    0x8 -> { open = false }
                    // Pings are answered from the reader thread with a pong carrying the same
                    // payload.
                    0x9 -> send(0xA, p, 0, p.size)
                }
            }
        } catch (_: Exception) {}
        // Reached after a close frame, an end of stream, an I/O error or an oversized frame alike.
        close()
    }

    /** Бинарный фрейм: заголовок, маска и данные пишутся под одной блокировкой wl. */
    fun sendBinary(b: ByteArray, off: Int = 0, len: Int = b.size) = send(0x2, b, off, len)

    /** Текстовый фрейм (UTF-8), под той же блокировкой wl, что и бинарные. */
    fun sendText(t: String) { val b = t.toByteArray(Charsets.UTF_8); send(0x1, b, 0, b.size) }

    private fun send(op: Int, b: ByteArray, off: Int, len: Int) {
        val o = out ?: throw IOException("closed")
        val mask = ByteArray(4).also { rnd.nextBytes(it) }
        val hdr = ByteArrayOutputStream(14)
        // The FIN bit is always set, so each message goes out as a single frame.
        hdr.write(0x80 or op)
        // Client frames set the mask bit in the length byte. For example, 300 bytes gives 0xFE
        // followed by 0x01 and 0x2C.
        if (len < 126) hdr.write(0x80 or len)
        else if (len < 65536) { hdr.write(0x80 or 126); hdr.write(len ushr 8); hdr.write(len and 0xFF) }
        else { hdr.write(0x80 or 127); for (i in 7 downTo 0) hdr.write(((len.toLong() ushr (i * 8)) and 0xFF).toInt()) }
        hdr.write(mask)
        val payload = ByteArray(len)
        // XORs the data into a new array with the 4-byte key repeating every 4 bytes, leaving the
        // caller's array untouched.
        for (i in 0 until len) payload[i] = (b[off + i].toInt() xor mask[i and 3].toInt()).toByte()
        // Writes the header and payload under wl so frames from concurrent senders never
        // interleave.
        synchronized(wl) { o.write(hdr.toByteArray()); o.write(payload); o.flush() }
    }

    fun close() {
        // A repeat call returns here once the connection is closed and sock is cleared. Clearing
        // open first ends the reader loop.
        if (!open && sock == null) return; open = false
        // Sends a close frame with an empty payload and the mask bit set. Write errors are ignored
        // because the socket is closed next anyway.
        try { synchronized(wl) { out?.write(byteArrayOf(0x88.toByte(), 0x80.toByte(), 0, 0, 0, 0)); out?.flush() } } catch (_: Exception) {}
        try { sock?.close() } catch (_: Exception) {}
        sock = null; out = null
    }
}
