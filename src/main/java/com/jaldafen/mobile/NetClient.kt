/*
 * Connects on a daemon thread, then reads length-framed messages into inbox, which another thread
 * polls. state and error are volatile so that poller sees them. send writes whole frames from the
 * caller's thread and is synchronized so frames from two threads do not interleave; it drops
 * messages until the connection is up. close sets closed before closing the socket, so the read
 * loop's exception is not reported as a lost connection.
 */
package com.jaldafen.mobile

import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * TCP client. Each message, both ways: u16 LE length of what follows, the type byte (M), the body.
 */
class NetClient(val host: String, val port: Int) {
    /** 0 connecting, 1 connected, 2 could not connect, 3 connection lost */
    @Volatile var state = 0
    /**
     * Holds the reason whenever state becomes 2 or 3.
     */
    @Volatile var error = ""
    val inbox = ConcurrentLinkedQueue<Msg>()
    private val sock = Socket()
    private var out: OutputStream? = null
    @Volatile private var closed = false

    /**
     * Daemon, so a hung connect or read does not keep the process alive.
     */
    fun start() { Thread(::run, "net").apply { isDaemon = true }.start() }

    private fun run() {
        try {
            // A 10-second connect timeout; tcpNoDelay sends small frames right away instead of
            // holding them back.
            sock.connect(InetSocketAddress(host, port), 10000); sock.tcpNoDelay = true
            // out is set before state becomes 1; until then send returns without writing.
            out = sock.getOutputStream()
        } catch (e: Exception) { error = e.message ?: e.toString(); state = 2; return }
        state = 1
        try {
            val i = DataInputStream(sock.getInputStream().buffered())
            while (true) {
                // Little-endian: the bytes 0x05, 0x01 give 5 + 256 = 261 bytes to follow, type
                // byte included.
                val n = i.readUnsignedByte() or (i.readUnsignedByte() shl 8)
                val b = ByteArray(n); i.readFully(b)
                // The first byte is the type, and the reader gets only the rest.
                inbox.add(Msg(b[0].toInt() and 0xff, Rd(b.copyOfRange(1, n))))
            }
        } catch (e: Exception) {
            // The loop ends only by an exception, including the one close() causes; the closed
            // flag keeps that case from counting as a loss.
            if (!closed) { error = "Connection lost"; state = 3 }
        }
    }

    @Synchronized fun send(type: Int, w: Wr) {
        val o = out ?: return
        // n counts the type byte plus the body: a 3-byte body gives n = 4, sent as 04 00, then the
        // type, then the body.
        val body = w.bytes(); val n = body.size + 1
        // The header and body go out in one write; write errors are ignored here.
        try { o.write(byteArrayOf(n.toByte(), (n shr 8).toByte(), type.toByte()) + body) } catch (e: Exception) { }
    }

    /**
     * Closing the socket unblocks the reader thread with an exception.
     */
    fun close() { closed = true; try { sock.close() } catch (e: Exception) { } }
}
