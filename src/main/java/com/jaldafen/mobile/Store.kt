/*
 * Keeps a process-wide application Context set by init and stores settings in SharedPreferences,
 * where each getter reads directly and each setter applies asynchronously; init must run before
 * any other member because ctx is lateinit. World saves are folders under filesDir/worlds, each
 * described by a key=value meta.txt that read and write convert to and from WorldMeta. listWorlds
 * scans those folders, while createWorld, touch and deleteWorld add, update and remove them.
 * Bundled .cwmap assets are listed from the assets and copied into filesDir/maps on demand.
 */
package com.jaldafen.mobile

import android.content.Context
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// App settings plus the world saves and bundled maps kept in the app's files dir.
object Store {
    private lateinit var ctx: Context
    private val prefs get() = ctx.getSharedPreferences("yaocraft", Context.MODE_PRIVATE)

    fun init(c: Context) { ctx = c.applicationContext }

    // The system property yaocraft.server (host:port) points the entry at another server.
    val predefinedServers get() = listOf(
        ServerEntry("Example Server (vps2)", System.getProperty("yaocraft.server") ?: "203.0.113.10:25571"))

    // ---- prefs ----
    var playerName: String?
        get() = prefs.getString("player", null)?.ifBlank { null }
        set(v) {
            // Names are cut to 16 characters, and putting null removes the key; the getter turns a
            // blank name into null, so displayName falls back to "Player".
            prefs.edit().putString("player", v?.take(16)).apply()
        }

    val displayName: String get() = playerName ?: "Player"
    var viewDist: Int
        get() = prefs.getInt("viewDist", 5)
        set(v) = prefs.edit().putInt("viewDist", v).apply()
    val viewSteps = intArrayOf(3, 4, 6, 8, 10)
    var alwaysDay: Boolean
        get() = prefs.getBoolean("alwaysDay", false)
        set(v) = prefs.edit().putBoolean("alwaysDay", v).apply()
    var touchSens: Float
        get() = prefs.getFloat("touchSens", 0.0042f)
        set(v) = prefs.edit().putFloat("touchSens", v).apply()
    var adminCookies: String
        get() = prefs.getString("adminCookies", "") ?: ""
        set(v) = prefs.edit().putString("adminCookies", v).apply()
    var adminEmail: String
        get() = prefs.getString("adminEmail", "") ?: ""
        set(v) = prefs.edit().putString("adminEmail", v).apply()
    // kept in memory only, not persisted
    var showDebug = false

    fun mpSaveFile(): File = File(ctx.filesDir, "mp_player.txt")

    // ---- maps (built-in assets) ----
    private fun worldsDir() = File(ctx.filesDir, "worlds").apply { mkdirs() }
    fun dir(w: WorldMeta) = File(worldsDir(), w.folder)

    fun mapsDir() = File(ctx.filesDir, "maps").apply { mkdirs() }
    fun availableMaps(): List<String> =
        (ctx.assets.list("maps") ?: emptyArray())
            .filter { it.endsWith(".cwmap") }
            .map { it.removeSuffix(".cwmap") }
            .sorted()

    // copies a bundled map out of the assets once; an existing non-empty copy is reused
    @Throws(IOException::class)
    fun ensureMap(map: String) {
        if (map.isEmpty()) return
        val out = File(mapsDir(), "$map.cwmap")
        // A zero-length file counts as missing, so an earlier copy that left an empty file is
        // redone.
        if (out.exists() && out.length() > 0) return
        val tmp = File(out.path + ".tmp")
        ctx.assets.open("maps/$map.cwmap").use { i ->
            tmp.outputStream().use { o -> i.copyTo(o) }
        }
        tmp.renameTo(out)   // a partial copy never leaves a cwmap on disk
    }

    // ---- world saves ----
    private fun read(folder: String): WorldMeta? {
        val f = File(File(worldsDir(), folder), "meta.txt")
        if (!f.exists()) return null
        // Lines without '=' or starting with '=' are dropped; keys keep their spacing, values are
        // trimmed, and a later duplicate key wins in toMap.
        val m = f.readLines().mapNotNull {
            val i = it.indexOf('='); if (i > 0) it.substring(0, i) to it.substring(i + 1).trim() else null
        }.toMap()
        // Without a name the folder is not treated as a world, so listWorlds skips it.
        val n = m["name"] ?: return null
        // Missing or unparsable numbers become 0, and modern is true only for exactly "1".
        return WorldMeta(n, folder, m["map"] ?: "", m["seed"]?.toLongOrNull() ?: 0,
            m["created"]?.toLongOrNull() ?: 0, m["played"]?.toLongOrNull() ?: 0,
            m["mode"]?.toIntOrNull() ?: 0, m["modern"] == "1")
    }

    private fun write(w: WorldMeta) {
        File(dir(w), "meta.txt").writeText(
            "name=${w.name}\nmap=${w.map}\nseed=${w.seed}\ncreated=${w.created}\n" +
            "played=${w.played}\nmode=${w.mode}\nmodern=${if (w.modern) 1 else 0}\n")
    }

    /**
     * Most recently played first; entries without a readable meta.txt drop out through read
     * returning null.
     */
    fun listWorlds(): List<WorldMeta> =
        (worldsDir().list() ?: emptyArray()).mapNotNull { read(it) }.sortedByDescending { it.played }

    /**
     * Case-insensitive and rescans the disk on every call.
     */
    fun nameTaken(n: String) = listWorlds().any { it.name.equals(n, true) }

    // folder name: letters, digits, '-' and '_' kept, spaces become '_', the rest dropped
    fun createWorld(name: String, map: String, seed: Long, mode: Int = 0): WorldMeta? {
        // Example: "My World!" becomes "My_World", "!!!" becomes "world", and the result is cut to
        // 40 characters.
        val base = name.mapNotNull {
            when { it.isLetterOrDigit() || it == '-' || it == '_' -> it; it == ' ' -> '_'; else -> null }
        }.joinToString("").ifEmpty { "world" }.take(40)
        var f = base; var i = 2
        // Taken folders get a suffix: "My_World" then "My_World_2", "My_World_3"; the loop gives
        // up at i = 1000 and keeps the last candidate even if it exists.
        while (File(worldsDir(), f).exists() && i < 1000) { f = "${base}_$i"; i++ }
        // Seconds since the epoch, which fmtDate multiplies back to milliseconds.
        val now = System.currentTimeMillis() / 1000
        val w = WorldMeta(name, f, map, seed, now, now, mode, true)
        // mkdirs returns false if the folder could not be made or already exists, and either case
        // yields null.
        if (!dir(w).mkdirs()) return null
        write(w)
        return w
    }

    /**
     * Updates played on the passed object in place and rewrites meta.txt.
     */
    fun touch(w: WorldMeta) { w.played = System.currentTimeMillis() / 1000; write(w) }

    fun deleteWorld(w: WorldMeta) {
        // Only these four names are removed; File.delete does not remove a non-empty directory, so
        // the folder goes only when nothing else is in it.
        listOf("world.bin", "meta.txt", "server.log", "player.txt").forEach { File(dir(w), it).delete() }
        dir(w).delete()
    }

    /**
     * Takes seconds; 0 means never played, otherwise formatted in the device time zone.
     */
    fun fmtDate(t: Long): String = if (t == 0L) "never"
        else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(t * 1000))
}
