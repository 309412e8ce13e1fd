/*
 * Turns one chunk's block bytes into indexed quad meshes for the renderer. It walks every cell
 * below topY and skips air. Cross blocks get two diagonal quads; other blocks get one quad per
 * face whose neighbour is not opaque, and neighbours past the chunk edge are looked up through the
 * world. Liquid faces go to a separate pair of buffers. The y range of drawn cells becomes the
 * culling bounds, and a chunk with nothing drawn yields null.
 */
package com.jaldafen.mobile

/** Builds a chunk's vertex and index arrays: solid/cross faces in the main set, liquids in the w set. */
object Mesher {
    // Faces in BlockInfo.tex order: +x, -x, +y (top), -y, +z, -z. Each: normal, four corners, shade.
    private val dirs = arrayOf(intArrayOf(1, 0, 0), intArrayOf(-1, 0, 0), intArrayOf(0, 1, 0),
        intArrayOf(0, -1, 0), intArrayOf(0, 0, 1), intArrayOf(0, 0, -1))
    /**
     * Offsets in the cell, x,y,z per corner, in the order quad assigns texture coordinates.
     */
    private val corners = arrayOf(
        floatArrayOf(1f, 0f, 0f, 1f, 1f, 0f, 1f, 1f, 1f, 1f, 0f, 1f),
        floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f, 0f, 0f, 0f, 0f),
        floatArrayOf(0f, 1f, 1f, 0f, 1f, 0f, 1f, 1f, 0f, 1f, 1f, 1f),
        floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f, 0f, 0f, 1f),
        floatArrayOf(1f, 0f, 1f, 1f, 1f, 1f, 0f, 1f, 1f, 0f, 0f, 1f),
        floatArrayOf(0f, 0f, 0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f, 0f, 0f))
    /**
     * Per-face brightness baked into each vertex: the top is full, the bottom 0.5, the x sides 0.8
     * and the z sides 0.65.
     */
    private val shades = floatArrayOf(0.8f, 0.8f, 1f, 0.5f, 0.65f, 0.65f)

    fun build(world: World, c: Chunk): MeshData? {
        val ov = FBuf(); val oi = IBuf(); val wv = FBuf(); val wi = IBuf()
        // minY starts at MAX_VALUE so the first drawn cell sets it; maxY is exclusive, so a lone
        // drawn cell at y=5 gives 5 to 6.
        var minY = Int.MAX_VALUE; var maxY = 0
        val bx = c.cx * CW; val bz = c.cz * CW
        for (y in 0 until c.topY) for (z in 0 until CW) for (x in 0 until CW) {
            // Masking reads the signed byte as an id from 0 to 255.
            val id = c.blocks[c.idx(x, y, z)].toInt() and 0xff
            if (id == B_AIR) continue
            val info = Blocks.info[id]
            var tile = -1
            if (id == B_LEAVES && Blocks.leafVariants.isNotEmpty())
                // The variant comes from a hash of world coordinates, so a cell keeps the same
                // leaf tile across remeshes and chunk borders; floorMod keeps the index
                // non-negative when the xor result is negative.
                tile = Blocks.leafVariants[Math.floorMod((bx + x) * 73856093 xor y * 19349663 xor (bz + z) * 83492791, Blocks.leafVariants.size)]
            val wx = (bx + x).toFloat(); val wy = y.toFloat(); val wz = (bz + z).toFloat()
            var drawn = false
            if (info.cross) {
                val t = if (tile >= 0) tile else info.tex[0]
                // The two quads run corner to corner through the cell in x–z, at full height with
                // shade 1; cross blocks never check their neighbours.
                quad(ov, oi, t, 1f, floatArrayOf(0f, 0f, 0f, 0f, 1f, 0f, 1f, 1f, 1f, 1f, 0f, 1f), wx, wy, wz)
                quad(ov, oi, t, 1f, floatArrayOf(1f, 0f, 0f, 1f, 1f, 0f, 0f, 1f, 1f, 0f, 0f, 1f), wx, wy, wz)
                drawn = true
            } else for (f in 0 until 6) {
                val d = dirs[f]
                val nx = x + d[0]; val ny = y + d[1]; val nz = z + d[2]
                // Inside the chunk the array is read directly; anything else goes to world.block
                // in world coordinates. For example, x = CW-1 on the +x face gives nx = CW, and
                // y=0 on the -y face gives ny=-1; both go to the world.
                val n = if (nx in 0 until CW && nz in 0 until CW && ny in 0 until Blocks.worldH) c.blocks[c.idx(nx, ny, nz)].toInt() and 0xff
                        else world.block(bx + nx, ny, bz + nz)
                // Unloaded neighbours (-1) count as opaque; the chunk is meshed again when they arrive.
                if (n < 0 || Blocks.info[n].opaque || (info.liquid && n == id)) continue
                val t = if (tile >= 0) tile else info.tex[f]
                // Liquid faces go to the w buffers; the skip above hides faces between cells of
                // the same liquid, so only the outer surface is meshed.
                if (info.liquid) quad(wv, wi, t, shades[f], corners[f], wx, wy, wz)
                else quad(ov, oi, t, shades[f], corners[f], wx, wy, wz)
                drawn = true
            }
            // Only cells that emitted a quad widen the range, so fully buried cells leave the
            // bounds tight.
            if (drawn) { minY = minOf(minY, y); maxY = maxOf(maxY, y + 1) }
        }
        if (oi.n == 0 && wi.n == 0) return null
        // The chunk version travels with the mesh, so the consumer can drop a mesh older than the
        // one it holds.
        return MeshData(c.cx, c.cz, c.version, ov.toArray(), oi.toArray(), wv.toArray(), wi.toArray(), minY.toFloat(), maxY.toFloat())
    }

    private fun quad(v: FBuf, i: IBuf, tile: Int, shade: Float, q: FloatArray, x: Float, y: Float, z: Float) {
        // Tiles are numbered row by row in the atlas: with cols 16, tile 18 is column 2, row 1, so
        // u0 = 2/16 and v0 = 1/rows.
        val u0 = (tile % Blocks.cols).toFloat() / Blocks.cols; val v0 = (tile / Blocks.cols).toFloat() / Blocks.rows
        val du = 1f / Blocks.cols; val dv = 1f / Blocks.rows
        val base = v.vertCount()
        // One texture corner per quad corner, in the same order as the corner arrays: the first
        // gets the bottom of the tile (v0+dv).
        val uv = floatArrayOf(u0, v0 + dv, u0, v0, u0 + du, v0, u0 + du, v0 + dv)
        for (k in 0 until 4) v.v(x + q[k * 3], y + q[k * 3 + 1], z + q[k * 3 + 2], uv[k * 2], uv[k * 2 + 1], shade)
        // Two triangles, 0-1-2 and 0-2-3, share the 0–2 diagonal; base shifts them past the
        // vertices already in the buffer.
        i.add(base); i.add(base + 1); i.add(base + 2); i.add(base); i.add(base + 2); i.add(base + 3)
    }
}
