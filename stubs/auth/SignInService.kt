// Stand-in for the sign-in service (not rebuilt): POST /manager/login on this machine.
package com.jaldafen.auth

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the sign-in service, which is not rebuilt: POST /manager/login over plain HTTP on
 * this machine. mode=send mails (prints, and keeps in [outbox]) a fresh 6-digit code for the email;
 * mode=verify answers 303 with a session cookie for the right code, 401 for a wrong or expired one,
 * 429 once five wrong codes were tried. "Set-Cookie" is written as spelled, as AdminAuth reads it.
 */
class SignInService(port: Int) {
    private val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port get() = socket.localPort
    private class Code(val pin: String, val until: Long)
    private val codes = ConcurrentHashMap<String, Code>()
    private val wrong = ConcurrentHashMap<String, Int>()
    /** The mails sent: email -> the last code. */
    val outbox = ConcurrentHashMap<String, String>()
    private val rnd = SecureRandom()

    fun start() = apply {
        Thread {
            while (!socket.isClosed) try { socket.accept().use(::serve) } catch (e: Exception) { }
        }.apply { isDaemon = true }.start()
    }

    fun close() = socket.close()

    private fun serve(s: Socket) {
        val i = s.getInputStream().buffered()
        fun line() = generateSequence { i.read().takeIf { it >= 0 } }.takeWhile { it != '\n'.code }
            .map { it.toChar() }.joinToString("").trimEnd('\r')
        val request = line()
        var length = 0
        while (true) { val h = line(); if (h.isEmpty()) break
            if (h.startsWith("content-length:", true)) length = h.substringAfter(':').trim().toInt() }
        val body = String(i.readNBytes(length))
        val f = body.split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val email = f["email"].orEmpty()
        val (status, extra) = when {
            !request.startsWith("POST /manager/login ") -> 404 to ""
            (wrong[email] ?: 0) >= 5 -> 429 to ""
            f["mode"] == "send" && email.isNotEmpty() -> {
                val pin = "%06d".format(rnd.nextInt(1000000))
                codes[email] = Code(pin, System.currentTimeMillis() + 600000); outbox[email] = pin
                println("Sign-in code for $email: $pin")
                303 to "Location: /manager\r\n"
            }
            f["mode"] == "verify" -> {
                val c = codes[email]
                if (c != null && c.pin == f["pin"] && System.currentTimeMillis() < c.until) {
                    codes.remove(email); wrong.remove(email)
                    val session = ByteArray(16).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
                    303 to "Location: /manager\r\nSet-Cookie: session=$session; Path=/; HttpOnly\r\n"
                } else { wrong.merge(email, 1, Int::plus); 401 to "" }
            }
            else -> 400 to ""
        }
        s.getOutputStream().write("HTTP/1.1 $status Status\r\n${extra}Content-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
    }
}

/** Standalone: argument [port] (default 8080). */
fun main(args: Array<String>) {
    val s = SignInService(args.getOrNull(0)?.toInt() ?: 8080).start()
    println("Stand-in sign-in service on http://localhost:${s.port}")
    Thread.currentThread().join()
}
