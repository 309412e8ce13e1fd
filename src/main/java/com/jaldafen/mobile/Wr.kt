package com.jaldafen.mobile

import java.io.ByteArrayOutputStream

// Little-endian binary writer
class Wr {
    private val buffer = ByteArrayOutputStream()

    fun u8(v: Int) { buffer.write(v and 255) }
    fun u16(v: Int) { u8(v); u8(v shr 8) }
    /**
     * Low half goes first, so -1 writes FF FF FF FF.
     */
    fun i32(v: Int) { u16(65535 and v); u16(v ushr 16) }
    fun f32(v: Float) { i32(java.lang.Float.floatToIntBits(v)) }
    // Length-prefixed UTF-8, truncated to at most 200 bytes
    fun str(s: String) {
        val bytes = s.toByteArray(Charsets.UTF_8)
        // The cap counts bytes, not characters, so the prefix never exceeds 200.
        var length = kotlin.math.min(bytes.size, 200)
        // A cut inside a character steps back to its first byte, so the text stays valid UTF-8.
        while (length < bytes.size && (bytes[length].toInt() and 0xC0) == 0x80) length--
        u16(length)
        buffer.write(bytes, 0, length)
    }
    fun bytes(): ByteArray = buffer.toByteArray()
}
