// Stand-in for the OpenGL renderer (not rebuilt): draws only the sky colour. See the class comment.
package com.jaldafen.mobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.view.View

/**
 * Stand-in for the OpenGL renderer, which is not rebuilt: it draws no chunks, only the sky colour.
 * It does the renderer's other work the game runs on: a frame thread that calls game.update about
 * 60 times a second, the ChunkGL per meshed chunk, frustum culling (drawnChunks) and the name tags.
 */
class GLView(ctx: Context, val game: Game) : View(ctx) {
    class Tag(val name: String, val x: Float, val y: Float)
    @Volatile var tags: List<Tag> = emptyList()
    @Volatile var drawnChunks = 0
    private val chunks = HashMap<Long, ChunkGL>()
    private val versions = HashMap<Long, Int>()
    @Volatile private var running = false
    private var thread: Thread? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        running = true
        thread = Thread({
            var last = System.nanoTime()
            while (running) {
                val now = System.nanoTime()
                frame((now - last) / 1e9f); last = now
                Thread.sleep(16)
            }
        }, "frame").apply { isDaemon = true; start() }
    }

    override fun onDetachedFromWindow() {
        running = false; thread?.join(); thread = null
        super.onDetachedFromWindow()
    }

    private fun frame(dt: Float) {
        game.update(dt)
        while (true) {
            val m = game.meshOut.poll() ?: break
            val k = game.world.key(m.cx, m.cz)
            if ((versions[k] ?: -1) > m.version) continue      // older than the mesh held
            versions[k] = m.version
            chunks.getOrPut(k) { ChunkGL(m.cx, m.cz) }.apply {
                count = m.oi.size; wcount = m.wi.size; minY = m.minY; maxY = m.maxY
            }
        }
        while (true) { val k = game.removedKeys.poll() ?: break; chunks.remove(k); versions.remove(k) }
        val w = maxOf(width, 1).toFloat(); val h = maxOf(height, 1).toFloat()
        val proj = Mat.perspective(Math.toRadians(72.0).toFloat(), w / h, 0.1f, (game.viewDist + 2) * CW.toFloat())
        val vp = Mat.mul(proj, Mat.view(game.eye(), game.look()))
        val pl = Mat.planes(vp)
        drawnChunks = chunks.values.count {
            val x0 = it.cx * CW.toFloat(); val z0 = it.cz * CW.toFloat()
            Mat.visible(pl, floatArrayOf(x0, it.minY, z0), floatArrayOf(x0 + CW, it.maxY, z0 + CW))
        }
        tags = game.remotes.values.mapNotNull { r ->
            // Clip space of the point above the head; behind the camera shows no tag.
            val p = floatArrayOf(r.x, r.y + 2.1f, r.z, 1f)
            val c = FloatArray(4) { i -> (0..3).sumOf { k -> (vp[k * 4 + i] * p[k]).toDouble() }.toFloat() }
            if (c[3] <= 0.01f) null else Tag(r.name, (c[0] / c[3] + 1f) / 2f * w, (1f - c[1] / c[3]) / 2f * h)
        }
        postInvalidate()
    }

    override fun onDraw(c: Canvas) {
        val s = game.sky().color
        c.drawColor(Color.rgb((s[0] * 255).toInt(), (s[1] * 255).toInt(), (s[2] * 255).toInt()))
    }
}
