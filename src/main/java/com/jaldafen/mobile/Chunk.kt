package com.jaldafen.mobile

/** 16x(worldH)x16 chunk. blocks[y*256 + z*16 + x]. */
class Chunk(val cx: Int, val cz: Int, val topY: Int, val blocks: ByteArray) {
  @Volatile var version = 0
  @Volatile var meshing = false
  val heights = ShortArray(256) // per column (index z*16+x): y just above the top opaque block; 0 if none

  @Volatile var dirty = true

  init { recomputeHeights() }

  /**
   * y-major layout. Example: idx(1, 2, 3) = (2*16+3)*16+1 = 561.
   */
  fun idx(x: Int, y: Int, z: Int) = (y * CW + z) * CW + x

  fun recomputeHeights() {
    val info = Blocks.info
    for (z in 0 until CW) for (x in 0 until CW) {
      var top = 0
      // Only rows below topY are scanned. Rows at topY and above stay zero.
      for (y in topY - 1 downTo 0) if (info[blocks[idx(x, y, z)].toInt() and 0xFF].opaque) { top = y + 1; break }
      heights[z * CW + x] = top.toShort()
    }
  }

  companion object {
    /** Decode RLE chunk payload: triples of (blockId byte, count uint16 LE). */
    fun decode(cx: Int, cz: Int, topY: Int, rle: ByteArray): Chunk {
      val blocks = ByteArray(Blocks.worldH * 256) // zero-filled by default
      // Out-of-range topY is clamped. A runaway run is cut at top*256 by the fill limit and the
      // loop bound.
      val top = topY.coerceIn(0, Blocks.worldH)
      var o = 0; var p = 0
      val count = top * 256
      // Stops when fewer than three bytes remain, so a trailing partial triple is ignored.
      while (p + 2 < rle.size && o < count) {
        val id = rle[p]; val run = (rle[p+1].toInt() and 0xFF) or ((rle[p+2].toInt() and 0xFF) shl 8)
        p += 3
        // Id 0 runs just advance, because the array is already zero.
        if (id.toInt() != 0) java.util.Arrays.fill(blocks, o, minOf(o + run, count), id)
        o += run
      }
      return Chunk(cx, cz, top, blocks)
    }
  }
}
