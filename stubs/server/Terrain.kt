// Part of the stand-in game server (not rebuilt): the world's terrain.
package com.jaldafen.server

import java.io.File
import kotlin.math.sqrt

/**
 * Part of the stand-in server (see GameServer): the world's blocks, from a seed, or from the column
 * heights of a bundled .cwmap (u16 LE width, u16 LE depth, then width*depth heights, row by row along z).
 */
class Terrain(private val seed: Int, map: File?) {
    private val mw: Int; private val md: Int; private val heights: ByteArray?
    init {
        val b = map?.readBytes()
        mw = b?.let { (it[0].toInt() and 0xff) or ((it[1].toInt() and 0xff) shl 8) } ?: 0
        md = b?.let { (it[2].toInt() and 0xff) or ((it[3].toInt() and 0xff) shl 8) } ?: 0
        heights = b?.copyOfRange(4, 4 + mw * md)
    }

    private fun hash(x: Int, y: Int, z: Int, s: Int): Float {
        var h = x * 374761393 + y * 1442695041 + z * 668265263 + (seed + s) * 1274126177
        h = (h xor (h ushr 13)) * 1274126177
        return ((h xor (h ushr 16)) and 0xffff) / 65536f
    }

    private fun noise(x: Int, z: Int, cell: Int, s: Int): Float {
        val gx = Math.floorDiv(x, cell); val gz = Math.floorDiv(z, cell)
        fun sm(t: Float) = t * t * (3 - 2 * t)
        val fx = sm(Math.floorMod(x, cell) / cell.toFloat()); val fz = sm(Math.floorMod(z, cell) / cell.toFloat())
        val a = hash(gx, 0, gz, s) + (hash(gx + 1, 0, gz, s) - hash(gx, 0, gz, s)) * fx
        val b = hash(gx, 0, gz + 1, s) + (hash(gx + 1, 0, gz + 1, s) - hash(gx, 0, gz + 1, s)) * fx
        return a + (b - a) * fz
    }

    /** Number of ground blocks in the column (the top one is at height - 1). */
    fun height(x: Int, z: Int): Int {
        val h = heights ?: return 28 + (noise(x, z, 32, 1) * 18 + noise(x, z, 8, 2) * 6).toInt()
        return if (x in 0 until mw && z in 0 until md) (h[z * mw + x].toInt() and 0xff).coerceIn(2, H - 16) else SEA - 4
    }

    private fun tree(x: Int, z: Int) = height(x, z) > SEA && hash(x, 0, z, 7) < 0.012f

    /** Blocks of chunk (cx, cz), indexed y*256 + z*16 + x. */
    fun chunk(cx: Int, cz: Int): ByteArray {
        val b = ByteArray(H * 256)
        fun put(x: Int, y: Int, z: Int, id: Int) { if (y in 0 until H) b[y * 256 + z * 16 + x] = id.toByte() }
        for (z in 0 until 16) for (x in 0 until 16) {
            val wx = cx * 16 + x; val wz = cz * 16 + z; val h = height(wx, wz)
            put(x, 0, z, 13)
            for (y in 1 until h - 3) {
                val r = hash(wx, y, wz, 3)
                put(x, y, z, when { r < 0.012f -> 21; r < 0.02f && y < 40 -> 22; r < 0.024f && y < 24 -> 30; else -> 3 })
            }
            for (y in maxOf(1, h - 3) until h - 1) put(x, y, z, 2)
            put(x, h - 1, z, if (h - 1 < SEA) 18 else if (h > 46) 11 else 1)
            for (y in h until SEA) put(x, y, z, 6)
            val r = hash(wx, 1, wz, 5)
            if (h > SEA && !tree(wx, wz) && r < 0.04f) put(x, h, z, if (r < 0.015f) 19 else 20)
        }
        // Trees whose leaves reach into this chunk.
        for (tz in cz * 16 - 2 until cz * 16 + 18) for (tx in cx * 16 - 2 until cx * 16 + 18) {
            if (!tree(tx, tz)) continue
            val h = height(tx, tz)
            for (dy in 3..6) for (dz in -2..2) for (dx in -2..2) {
                val x = tx + dx - cx * 16; val z = tz + dz - cz * 16
                val r = if (dy == 6) 1.2f else 2.4f
                if (x in 0 until 16 && z in 0 until 16 && sqrt((dx * dx + dz * dz).toFloat()) <= r && b[(h + dy) * 256 + z * 16 + x].toInt() == 0)
                    put(x, h + dy, z, 8)
            }
            val x = tx - cx * 16; val z = tz - cz * 16
            if (x in 0 until 16 && z in 0 until 16) for (y in h until h + 5) put(x, y, z, 7)
        }
        return b
    }

    /** Feet position on dry ground away from trees, nearest the map's middle (or the origin). */
    fun spawn(): FloatArray {
        for (d in 0 until 4096) for (x in mw / 2 - d..mw / 2 + d) for (z in listOf(md / 2 - d, md / 2 + d)) {
            if (height(x, z) > SEA && (-2..2).all { a -> (-2..2).all { c -> !tree(x + a, z + c) } })
                return floatArrayOf(x + 0.5f, height(x, z).toFloat(), z + 0.5f)
        }
        return floatArrayOf(0.5f, H.toFloat(), 0.5f)
    }

    companion object { const val H = 128; const val SEA = 36 }
}
