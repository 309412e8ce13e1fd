/*
 * Holds loaded chunks in a concurrent map keyed by packed chunk coordinates and turns world block
 * coordinates into a chunk plus local position with floorDiv and floorMod, so negative coordinates
 * land in the right chunk. Reads give bedrock below y 0, air at or above Blocks.worldH and -1 for
 * unloaded chunks. set writes a block, recomputes the chunk's heights and flags it and any
 * neighbour sharing the touched edge as dirty.
 */
package com.jaldafen.mobile

import java.util.concurrent.ConcurrentHashMap

const val B_AIR = 0; const val B_WATER = 6; const val B_LEAVES = 8; const val B_GLASS = 10
const val B_BEDROCK = 13
const val CW = 16                 // chunk width

class World {
    val chunks = ConcurrentHashMap<Long, Chunk>()

    /**
     * cx fills the upper 32 bits and cz is masked so a negative cz does not sign-extend over it;
     * (1, -1) gives 0x00000001FFFFFFFF.
     */
    fun key(cx: Int, cz: Int) = (cx.toLong() shl 32) xor (cz.toLong() and 0xffffffffL)
    fun chunk(cx: Int, cz: Int) = chunks[key(cx, cz)]

    fun block(x: Int, y: Int, z: Int): Int {
        if (y < 0) return B_BEDROCK
        if (y >= Blocks.worldH) return B_AIR
        // For x = -1, floorDiv gives chunk -1 and floorMod gives local 15.
        val c = chunks[key(Math.floorDiv(x, CW), Math.floorDiv(z, CW))] ?: return -1
        // Bytes are signed, so the mask maps ids back to 0..255.
        return c.blocks[c.idx(Math.floorMod(x, CW), y, Math.floorMod(z, CW))].toInt() and 0xff
    }

    // unloaded chunks count as solid
    fun solidAt(x: Int, y: Int, z: Int): Boolean {
        val b = block(x, y, z)
        return b < 0 || Blocks.info[b].solid
    }

    fun loadedAt(x: Int, z: Int) =
        chunk(Math.floorDiv(x, CW), Math.floorDiv(z, CW)) != null

    fun set(x: Int, y: Int, z: Int, b: Int): Boolean {
        if (y < 0 || y >= Blocks.worldH) return false
        val cx = Math.floorDiv(x, CW); val cz = Math.floorDiv(z, CW)
        val c = chunk(cx, cz) ?: return false
        val lx = Math.floorMod(x, CW); val lz = Math.floorMod(z, CW)
        c.blocks[c.idx(lx, y, lz)] = b.toByte(); c.recomputeHeights(); c.dirty = true
        for (dz in -1..1) for (dx in -1..1) {          // mark neighbours sharing the touched edge dirty
            if (dx == 0 && dz == 0) continue
            // A neighbour is marked only when the block lies on that edge; lx = 0, lz = 15 marks
            // chunks (cx-1, cz), (cx, cz+1) and (cx-1, cz+1).
            if (if (dx < 0) lx == 0 else if (dx > 0) lx == CW - 1 else true)
              if (if (dz < 0) lz == 0 else if (dz > 0) lz == CW - 1 else true)
                chunk(cx + dx, cz + dz)?.let { it.dirty = true }
        }
        return true
    }
}
