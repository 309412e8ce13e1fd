/*
 * Collects interleaved vertex floats, six per vertex, in a doubling array.
 */
package com.jaldafen.mobile

/** Growable float buffer for mesh vertices. */
class FBuf(cap: Int = 4096) {
  var a = FloatArray(cap); var n = 0
  /**
   * Doubles capacity whenever full, so cap must exceed zero.
   */
  fun add(v: Float) { if (n == a.size) a = a.copyOf(n * 2); a[n++] = v }
  fun v(x: Float, y: Float, z: Float, u: Float, vv: Float, s: Float) {
    add(x); add(y); add(z); add(u); add(vv); add(s)
  }
  fun vertCount() = n / 6
  fun toArray(): FloatArray = a.copyOf(n)
}
