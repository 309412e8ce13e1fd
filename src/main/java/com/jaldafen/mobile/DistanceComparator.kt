package com.jaldafen.mobile

/** Sorts offsets nearest-first by squared distance. */
class DistanceComparator : Comparator<IntArray> {
    override fun compare(a: IntArray, b: IntArray): Int {
        // Only the first two elements count; comparing squares skips sqrt and keeps the same
        // order.
        val da = a[0] * a[0] + a[1] * a[1]
        val db = b[0] * b[0] + b[1] * b[1]
        return compareValues(da, db)
    }
}
