/*
 * Decodes little-endian integers, floats and u16-length-prefixed UTF-8 strings, with each read
 * advancing cursor p.
 */
package com.jaldafen.mobile

// ===== Little-endian byte reader =====
class Rd(val b: ByteArray, var p: Int = 0) {
    fun left(): Int = b.size - p
    fun u8(): Int { val v = b[p].toInt() and 0xff; p++; return v }
    fun u16(): Int { val lo = u8(); val hi = u8(); return lo or (hi shl 8) }
    fun i32(): Int { val lo = u16(); val hi = u16(); return lo or (hi shl 16) }
    fun f32(): Float = Float.fromBits(i32())
    fun str(): String {
        // n counts bytes, not characters, so the string spans b[p] through b[p+n-1].
        val n = u16(); val s = String(b, p, n, Charsets.UTF_8); p += n; return s
    }
}
