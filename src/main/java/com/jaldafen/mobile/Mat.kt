/*
 * Builds column-major 4x4 projection and view matrices, multiplies them, and culls boxes against
 * the frustum. planes takes the combined projection times view matrix, and visible tests
 * axis-aligned bounds against the six planes it returns.
 */
package com.jaldafen.mobile

import kotlin.math.hypot
import kotlin.math.sqrt
import kotlin.math.tan

/** Column-major 4x4 matrices (OpenGL convention). */
object Mat {
    fun perspective(fovY: Float, aspect: Float, n: Float, f: Float): FloatArray {
        // Cotangent of half the vertical field of view. Entries 10 and 14 map eye depth -n to -1
        // and -f to +1 in clip space.
        val t = 1f / tan(fovY / 2f)
        val m = FloatArray(16)
        m[0] = t / aspect; m[5] = t
        m[10] = (f + n) / (n - f); m[11] = -1f
        m[14] = (2f * f * n) / (n - f)
        return m
    }

    /** Look-at view from eye `e` along forward direction `f`, with world Y as up. */
    fun view(e: FloatArray, f: FloatArray): FloatArray {
        // right = normalize(cross((0,1,0), f))
        val rx = f[2]; val rz = -f[0]
        // Looking straight up or down makes the right vector zero. Using length 1 avoids dividing
        // by zero.
        var rl = hypot(rx, rz); if (rl < 1e-6f) rl = 1f
        val r = floatArrayOf(rx / rl, 0f, rz / rl)
        // u = cross(f, r)
        val u = floatArrayOf(
            f[1] * r[2] - f[2] * r[1],
            f[2] * r[0] - f[0] * r[2],
            f[0] * r[1] - f[1] * r[0])
        val m = FloatArray(16)
        // The translation column holds the negated dot products with the eye, so the eye lands at
        // the origin.
        m[0] = r[0]; m[4] = r[1]; m[8] = r[2];  m[12] = -(r[0] * e[0] + r[1] * e[1] + r[2] * e[2])
        m[1] = u[0]; m[5] = u[1]; m[9] = u[2];  m[13] = -(u[0] * e[0] + u[1] * e[1] + u[2] * e[2])
        m[2] = -f[0]; m[6] = -f[1]; m[10] = -f[2]; m[14] = f[0] * e[0] + f[1] * e[1] + f[2] * e[2]
        m[15] = 1f
        return m
    }

    fun mul(a: FloatArray, b: FloatArray): FloatArray {
        val r = FloatArray(16)
        for (c in 0..3) for (rr in 0..3) {
            var s = 0f
            // a[k*4+rr] is row rr, column k of a in column-major order, so this computes a times
            // b.
            for (k in 0..3) s += a[k * 4 + rr] * b[c * 4 + k]
            r[c * 4 + rr] = s
        }
        return r
    }

    /** 6 frustum planes (a,b,c,d), normalized, inward-facing. */
    fun planes(m: FloatArray): Array<FloatArray> {
        fun row(i: Int) = floatArrayOf(m[i], m[i + 4], m[i + 8], m[i + 12])
        val r0 = row(0); val r1 = row(1); val r2 = row(2); val r3 = row(3)
        fun add(a: FloatArray, b: FloatArray, s: Float) = FloatArray(4) { a[it] + b[it] * s }
        // Rows 3±0, 3±1 and 3±2 of the combined matrix give the left/right, bottom/top and
        // near/far planes.
        val p = arrayOf(add(r3, r0, 1f), add(r3, r0, -1f),
            add(r3, r1, 1f), add(r3, r1, -1f),
            add(r3, r2, 1f), add(r3, r2, -1f))
        for (q in p) {
            val l = sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2])
            for (i in 0..3) q[i] /= l
        }
        return p
    }

    /** AABB vs frustum: false only if fully outside one plane. */
    fun visible(p: Array<FloatArray>, mn: FloatArray, mx: FloatArray): Boolean {
        for (q in p) {
            val x = if (q[0] >= 0f) mx[0] else mn[0]
            val y = if (q[1] >= 0f) mx[1] else mn[1]
            val z = if (q[2] >= 0f) mx[2] else mn[2]
            // Takes the box corner furthest along the plane normal. If even that corner is behind
            // the plane, the whole box is outside.
            if (q[0] * x + q[1] * y + q[2] * z + q[3] < 0f) return false
        }
        return true
    }
}
