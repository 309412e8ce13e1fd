package com.jaldafen.mobile

/** GPU buffer handles and index counts for one chunk (main set and w-prefixed second set). */
class ChunkGL(val cx: Int, val cz: Int) {
  var vbo = 0; var ibo = 0; var count = 0
  var minY = 0f; var maxY = 0f
  /**
   * The second set has its own buffers and index count, separate from vbo/ibo/count.
   */
  var wvbo = 0; var wibo = 0; var wcount = 0
}
