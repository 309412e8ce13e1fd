package com.jaldafen.mobile

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @After fun tearDown() = closeApp()

    private fun chunk(w: World, cx: Int, cz: Int, vararg blocks: IntArray) =
        Chunk(cx, cz, 8, ByteArray(Blocks.worldH * 256).also { b -> for (p in blocks) b[(p[1] * 16 + p[2]) * 16 + p[0]] = p[3].toByte() })
            .also { w.chunks[w.key(cx, cz)] = it }

    @Test fun mesherDrawsOnlyFacesTouchingNonOpaqueNeighbours() {
        launch()
        val w = World()
        for (dx in -1..1) for (dz in -1..1) if (dx != 0 || dz != 0) chunk(w, dx, dz)
        // One stone block alone: 6 faces of 4 vertices, 6 indices each.
        var m = Mesher.build(w, chunk(w, 0, 0, intArrayOf(3, 2, 3, 3)))!!
        assertEquals(36, m.oi.size); assertEquals(24 * 6, m.ov.size); assertEquals(0, m.wi.size)
        assertEquals(2f, m.minY); assertEquals(3f, m.maxY)
        // Two stones side by side hide the faces they share; glass hides none.
        m = Mesher.build(w, chunk(w, 0, 0, intArrayOf(3, 2, 3, 3), intArrayOf(4, 2, 3, 3)))!!
        assertEquals(10 * 6, m.oi.size)
        m = Mesher.build(w, chunk(w, 0, 0, intArrayOf(3, 2, 3, 3), intArrayOf(4, 2, 3, B_GLASS)))!!
        assertEquals(11 * 6, m.oi.size)
        // Water goes to the second set, without faces between water blocks; a plant is two quads.
        m = Mesher.build(w, chunk(w, 0, 0, intArrayOf(3, 2, 3, B_WATER), intArrayOf(4, 2, 3, B_WATER), intArrayOf(9, 1, 9, 19)))!!
        assertEquals(10 * 6, m.wi.size); assertEquals(2 * 6, m.oi.size)
        // At the chunk's edge, the neighbour chunk is read; an unloaded one hides the face.
        m = Mesher.build(w, chunk(w, 0, 0, intArrayOf(15, 2, 3, 3)))!!
        assertEquals(36, m.oi.size)
        chunk(w, 1, 0, intArrayOf(0, 2, 3, 3))
        assertEquals(30, Mesher.build(w, w.chunk(0, 0)!!)!!.oi.size)
        w.chunks.remove(w.key(1, 0))
        assertEquals(30, Mesher.build(w, w.chunk(0, 0)!!)!!.oi.size)
        // The tex index of a face: grass shows its top tile on top, its side tile on the sides.
        m = Mesher.build(w, chunk(w, 0, 0, intArrayOf(3, 2, 3, 1)))!!
        val quads = (0 until m.ov.size / 24).map { q -> (0..3).map { m.ov[(q * 4 + it) * 6 + 1] }.all { it == 3f } to (0..3).minOf { m.ov[(q * 4 + it) * 6 + 3] } }
        val u = { t: Int -> (t % Blocks.cols).toFloat() / Blocks.cols }
        assertEquals(listOf(u(Blocks.info[1].tex[2])), quads.filter { it.first }.map { it.second })
        assertEquals(4, quads.count { it.second == u(Blocks.info[1].tex[0]) })
        assertNull(Mesher.build(w, chunk(w, 0, 0)))
    }

    @Test fun netClientFramesMessagesAndReportsLoss() {
        ServerSocket(0).use { ss ->
            val c = NetClient("localhost", ss.localPort)
            c.start()
            ss.accept().use { s ->
                until("connected") { c.state == 1 }
                c.send(M.CHAT, Wr().apply { str("hi") })
                val i = DataInputStream(s.getInputStream())
                assertEquals(listOf(5, 0, M.CHAT, 2, 0, 'h'.code, 'i'.code), (0 until 7).map { i.readUnsignedByte() })
                s.getOutputStream().write(byteArrayOf(5, 0, M.TIME.toByte(), 0, 0, 0x80.toByte(), 0x3f))
                until("a message") { c.inbox.isNotEmpty() }
                val m = c.inbox.poll()!!
                assertEquals(M.TIME, m.type); assertEquals(1f, m.rd.f32()); assertEquals(0, m.rd.left())
            }
            until("the loss") { c.state == 3 }
            assertEquals("Connection lost", c.error)
        }
        val refused = NetClient("localhost", freePort()).apply { start() }
        until("the refusal") { refused.state == 2 }
        assertTrue(refused.error.isNotEmpty())
    }

    @Test fun toolsDecideDropsAndMiningSpeed() {
        launch()
        // Stone, coal, iron and gold ore need pickaxes of rising tiers; stone gives cobblestone.
        assertEquals(0, Items.blockDrop(3, 0)); assertEquals(4, Items.blockDrop(3, 110))
        assertEquals(101, Items.blockDrop(21, 110))
        assertEquals(0, Items.blockDrop(22, 110)); assertEquals(22, Items.blockDrop(22, 111))
        assertEquals(0, Items.blockDrop(B_GOLD_ORE, 111)); assertEquals(B_GOLD_ORE, Items.blockDrop(B_GOLD_ORE, 112))
        assertEquals(7, Items.blockDrop(7, 0))
        assertEquals(0.3f, Items.mineSpeed(3, 0)); assertEquals(1f, Items.mineSpeed(7, 0))
        assertTrue(Items.mineSpeed(7, 115) > Items.mineSpeed(7, 114))
        assertTrue(Items.damage(121) > Items.damage(0))
        // Every recipe's parts and the smelting and fuel lists name known blocks and items.
        val known = { id: Int -> if (Items.isItem(id)) Items.defs.containsKey(id) else id in Blocks.info.indices }
        assertTrue(Items.recipes.all { r -> known(r.out) && r.ins.all { known(it[0]) } })
        assertTrue((Items.smelt.keys + Items.smelt.values + Items.fuel.keys).all(known))
    }

    @Test fun skyTurnsFromDayToNight() {
        val g = Game("127.0.0.1", 1, "Sky")
        g.dayTime = 0.25f; val noon = g.sky()
        g.dayTime = 0.75f; val midnight = g.sky()
        g.dayTime = 0f; val dusk = g.sky()
        assertTrue(noon.color[2] > 0.9f && midnight.color[2] < 0.2f && noon.sun > midnight.sun)
        assertTrue(dusk.color[0] > dusk.color[2])                      // reddish at the horizon
    }
}
