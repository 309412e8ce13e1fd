package com.jaldafen.mobile

import java.io.File
import java.net.ServerSocket

/** Embedded native server lifecycle. One integrated world runs at a time. */
object LocalServer {
    private var running = false

    init {
        // Runs on first use of LocalServer; a missing library fails here.
        System.loadLibrary("yaocraft_server")
    }

    /** Start the integrated server; returns its port or null on failure. */
    fun start(w: WorldMeta): Int? {
        // Only one world runs at a time, so any previous one is shut down first.
        stop()
        // Binding port 0 makes the OS pick a free port; the socket is closed so the native server
        // can bind it.
        val port = ServerSocket(0).use { it.localPort }
        val rc = nativeStart(
            w.name, port,
            Store.mapsDir().absolutePath,
            w.map, w.seed.toInt(),
            File(Store.dir(w), "world.bin").absolutePath,
            if (w.modern) 1 else 0)
        // Any nonzero code counts as failure.
        running = rc == 0
        return if (running) port else null
    }

    fun stop() {
        if (running) {
            nativeStop()
            running = false
        }
    }

    private external fun nativeStart(name: String, port: Int, maps: String, map: String,
                                     seed: Int, file: String, modern: Int): Int

    private external fun nativeStop()
}
