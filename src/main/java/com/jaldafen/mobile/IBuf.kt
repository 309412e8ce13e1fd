package com.jaldafen.mobile

/** Growable int buffer; doubles its capacity when full. */
class IBuf(cap: Int = 4096) {
    var n = 0
    var a = IntArray(cap)

    fun add(v: Int) {
        // cap must be positive, since doubling a zero-size array stays zero and the store then
        // throws.
        if (n == a.size) a = a.copyOf(n * 2)
        a[n++] = v
    }

    fun toArray(): IntArray = a.copyOf(n)
}
