// Stand-in for the game's server (not rebuilt): serves one world on this machine. See the class comment.
package com.jaldafen.server

import com.jaldafen.mobile.M
import com.jaldafen.mobile.Rd
import com.jaldafen.mobile.Wr
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.hypot

/**
 * Stand-in for the game's server, which is not rebuilt. It serves one world on this machine:
 * terrain from a seed or a bundled map, block edits (kept in the world file), player positions,
 * chat, time of day, hits and the admin session. The app's own message ids, framing and Wr/Rd are used.
 * It runs behind libyaocraft_server.so (start/stop, for single player) or on its own (main).
 */
class GameServer(val name: String, port: Int, private val map: String, private val terrain: Terrain, private val file: File?) {
    private val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val edits = LinkedHashMap<List<Int>, Int>()
    val players = CopyOnWriteArrayList<Player>()
    private var nextId = 1
    @Volatile private var dayTime = 0.3f
    private val spawn = terrain.spawn()

    inner class Player(private val s: Socket) {
        var id = 0; var name = ""; var admin = ""; var x = 0f; var z = 0f
        private val out = s.getOutputStream()
        fun send(type: Int, w: Wr) = synchronized(this) {
            val body = w.bytes(); val n = body.size + 1
            try { out.write(byteArrayOf(n.toByte(), (n shr 8).toByte(), type.toByte()) + body) } catch (e: Exception) { }
        }
        fun close() = try { s.close() } catch (e: Exception) { }
        fun serve() {
            try {
                val i = DataInputStream(s.getInputStream().buffered())
                while (true) {
                    val n = i.readUnsignedByte() or (i.readUnsignedByte() shl 8)
                    val b = ByteArray(n); i.readFully(b)
                    handle(this, b[0].toInt() and 0xff, Rd(b.copyOfRange(1, n)))
                }
            } catch (e: Exception) {
            } finally {
                players.remove(this); close()
                if (id != 0) others(this, M.LEAVE, Wr().apply { u16(id) })
            }
        }
    }

    fun start() {
        file?.takeIf { it.exists() }?.let { f ->
            val r = Rd(f.readBytes())
            while (r.left() >= 13) edits[listOf(r.i32(), r.i32(), r.i32())] = r.u8()
        }
        Thread {
            while (!socket.isClosed) try {
                val p = Player(socket.accept()); players.add(p); Thread(p::serve).apply { isDaemon = true }.start()
            } catch (e: Exception) { }
        }.apply { isDaemon = true }.start()
        Thread {
            var n = 0
            while (!socket.isClosed) {
                Thread.sleep(1000); dayTime = (dayTime + 1 / 600f) % 1f
                if (++n % 10 == 0) for (p in players) p.send(M.TIME, Wr().apply { f32(dayTime) })
            }
        }.apply { isDaemon = true }.start()
    }

    fun close() {
        socket.close()
        players.forEach { it.close() }
        file?.let { f ->
            val w = Wr()
            synchronized(edits) { for ((k, b) in edits) { w.i32(k[0]); w.i32(k[1]); w.i32(k[2]); w.u8(b) } }
            f.writeBytes(w.bytes())
        }
    }

    private fun others(p: Player, type: Int, w: Wr) { for (o in players) if (o !== p && o.id != 0) o.send(type, w) }

    private fun handle(p: Player, type: Int, r: Rd) {
        when (type) {
            M.HELLO -> {
                r.i32(); val nm = r.str().trim()
                val why = if (nm.isEmpty()) "Please set a player name." else if (players.any { it !== p && it.name.equals(nm, true) })
                    "The name $nm is already playing." else null
                if (why != null) { p.send(M.KICK, Wr().apply { str(why) }); p.close(); return }
                p.name = nm; p.x = spawn[0]; p.z = spawn[2]
                synchronized(this) { p.id = nextId++ }
                p.send(M.WELCOME, Wr().apply {
                    i32(4); u16(p.id); i32(0); str(map); f32(dayTime); str(name)
                    f32(spawn[0]); f32(spawn[1]); f32(spawn[2]); f32(0f); f32(0f)
                })
            }
            M.CHUNKREQ -> sendChunk(p, r.i32(), r.i32())
            M.BLOCK -> {
                val x = r.i32(); val y = r.i32(); val z = r.i32(); val b = r.u8()
                if (y !in 0 until Terrain.H) return
                synchronized(edits) { edits[listOf(x, y, z)] = b }
                others(p, M.BLOCK, Wr().apply { i32(x); i32(y); i32(z); u8(b) })
            }
            M.POS -> {
                val w = Wr(); w.u8(1); w.u16(p.id); w.str(p.name)
                p.x = r.f32(); w.f32(p.x); w.f32(r.f32()); p.z = r.f32(); w.f32(p.z)
                w.f32(r.f32()); w.f32(r.f32()); w.u8(r.u8()); w.u16(r.u16())
                others(p, M.PLAYERS, w)
            }
            M.CHAT -> {
                val text = r.str()
                if (text.trim() == "/spawn") p.send(M.TELEPORT, Wr().apply { f32(spawn[0]); f32(spawn[1]); f32(spawn[2]) })
                else for (o in players) if (o.id != 0) o.send(M.CHAT, Wr().apply { str("<${p.name}> $text") })
            }
            M.HIT -> {
                val id = r.u16(); val dmg = r.u8()
                val t = players.find { it.id == id } ?: return
                val dx = t.x - p.x; val dz = t.z - p.z; val l = maxOf(hypot(dx, dz), 0.01f)
                t.send(M.DAMAGE, Wr().apply { f32(dmg.toFloat()); f32(dx / l * 0.5f); f32(dz / l * 0.5f) })
            }
            M.ADMIN -> { p.admin = r.str(); p.send(M.CHAT, Wr().apply { str("Admin session received.") }) }
        }
    }

    /** CHUNK parts: cx, cz, part, parts, top, then (id, u16 LE run) triples, each part under the u16 frame. */
    private fun sendChunk(p: Player, cx: Int, cz: Int) {
        val b = terrain.chunk(cx, cz)
        synchronized(edits) {
            for ((k, id) in edits) if (Math.floorDiv(k[0], 16) == cx && Math.floorDiv(k[2], 16) == cz)
                b[k[1] * 256 + Math.floorMod(k[2], 16) * 16 + Math.floorMod(k[0], 16)] = id.toByte()
        }
        var top = Terrain.H; while (top > 0 && (0 until 256).all { b[(top - 1) * 256 + it].toInt() == 0 }) top--
        val rle = Wr(); var i = 0
        while (i < top * 256) {
            var j = i; while (j < top * 256 && b[j] == b[i] && j - i < 65535) j++
            rle.u8(b[i].toInt()); rle.u16(j - i); i = j
        }
        val data = rle.bytes(); val size = 60000
        val parts = maxOf(1, (data.size + size - 1) / size)
        for (k in 0 until parts) p.send(M.CHUNK, Wr().apply {
            i32(cx); i32(cz); u8(k); u8(parts); u16(top)
            data.copyOfRange(k * size, minOf(data.size, (k + 1) * size)).forEach { u8(it.toInt()) }
        })
    }

    companion object {
        private var local: GameServer? = null

        /** libyaocraft_server.so's nativeStart: serves world [name] on [port]; 0 on success. */
        @JvmStatic fun start(name: String, port: Int, maps: String, map: String, seed: Int, file: String, modern: Int): Int = try {
            local = GameServer(name, port, map, Terrain(seed, if (map.isEmpty()) null else File(maps, "$map.cwmap")), File(file))
            local!!.start(); 0
        } catch (e: Exception) { e.printStackTrace(); 1 }

        @JvmStatic fun stop() { local?.close(); local = null }
    }
}

/** Standalone multiplayer server: arguments [port] [seed] [world file]. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 25571
    val s = GameServer("Yaocraft stand-in server", port, "", Terrain(args.getOrNull(1)?.toInt() ?: 1, null), args.getOrNull(2)?.let(::File))
    s.start()
    // The world file is written when the process is stopped (Ctrl-C).
    Runtime.getRuntime().addShutdownHook(Thread(s::close))
    println("Stand-in game server on localhost:$port")
    Thread.currentThread().join()
}
