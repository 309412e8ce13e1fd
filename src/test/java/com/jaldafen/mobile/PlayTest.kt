package com.jaldafen.mobile

import android.view.MotionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.math.PI

// Screen points of the HUD at 800x480 (density 1), as HudView lays them out.
const val CX = 400f; const val CY = 240f
fun slotAt(i: Int) = floatArrayOf(170f + (i + 0.5f) * 46f, 449f)        // hotbar; 9 is the inventory button
fun menuAt(k: Int) = floatArrayOf(400f, 81.6f + k * 50f + 20f)          // pause menu rows
fun pickerAt(id: Int) = (if (id > 13) id - 2 else id - 1).let { floatArrayOf(192f + (it % 8 + 0.5f) * 52f, 67.2f + (it / 8 + 0.5f) * 52f) }
fun invSlotAt(col: Int) = floatArrayOf(12f + col * 44f + 20.5f, 214f + 20.5f)  // survival inventory, hotbar row
val PAUSE = floatArrayOf(766f, 34f); val CLOSE = floatArrayOf(738f, 29f)

fun tapAt(a: MainActivity, p: FloatArray) = tapAt(a.hud, p[0], p[1])

/** A world of seed 1 (flat around its spawn), played from the world list. */
fun newWorld(a: MainActivity, name: String, mode: Int): Game {
    Store.createWorld(name, "", 1, mode)
    a.screen.tap("Single Player"); a.screen.tap("Play")
    return ready(a)
}
fun ready(a: MainActivity): Game {
    val g = a.hud.game
    until("the world to load") { g.spawned && g.physicsOn && g.onGround && a.hud.gl.drawnChunks > 0 }
    return g
}
/** Drags on the screen to turn the view. */
fun turn(a: MainActivity, yaw: Float, pitch: Float) {
    val g = a.hud.game; val y0 = g.yaw; val p0 = g.pitch
    touch(a.hud, MotionEvent.ACTION_DOWN, 500f, 200f)
    touch(a.hud, MotionEvent.ACTION_MOVE, 500f + yaw / g.sensitivity, 200f - pitch / g.sensitivity)
    touch(a.hud, MotionEvent.ACTION_UP, 500f + yaw / g.sensitivity, 200f - pitch / g.sensitivity)
    until("the view to turn") { g.yaw != y0 || g.pitch != p0 }
}
/** Taps the middle of the screen (place or use) and returns the cell in front of the block aimed at. */
fun placeAhead(a: MainActivity, id: Int): IntArray {
    val g = a.hud.game
    val h = g.raycast(g.eye(), g.look(), 6f)!!
    val c = intArrayOf(h.x + h.nx, h.y + h.ny, h.z + h.nz)
    tapAt(a.hud, CX, CY)
    until("block $id placed") { g.world.block(c[0], c[1], c[2]) == id }
    return c
}
fun breakAhead(a: MainActivity): IntArray {
    val g = a.hud.game
    val h = g.raycast(g.eye(), g.look(), 6f)!!
    holdAt(a.hud, CX, CY) { g.world.block(h.x, h.y, h.z) == 0 }
    return intArrayOf(h.x, h.y, h.z)
}

/** Turning a quarter each time, mines the logs; walks to each drop, then back with the server's /spawn. */
fun mineLogs(a: MainActivity, vararg logs: IntArray) {
    val g = a.hud.game
    for ((n, log) in logs.withIndex()) {
        turn(a, (PI / 2).toFloat(), 0f)
        assertEquals(log.toList(), breakAhead(a).toList())
        until("the drop to settle") { g.count(7) == n + 1 || g.drops.isNotEmpty() && g.drops.all { it.age > 0.7f } }
        touch(a.hud, MotionEvent.ACTION_DOWN, 90f, 390f); touch(a.hud, MotionEvent.ACTION_MOVE, 90f, 340f)
        until("the log picked up") { g.count(7) == n + 1 }
        touch(a.hud, MotionEvent.ACTION_UP, 90f, 340f)
        tapAt(a.hud, 710f, 34f); dialog().type("/spawn"); dialog().tap("Send")
        until("back at spawn") { g.x == 0.5f && g.z == 0.5f }
    }
}
/** Looking down, places two logs: ahead, then a quarter turn to the left. */
fun placeLogs(a: MainActivity): List<IntArray> {
    turn(a, 0f, -0.9f)
    tapAt(a, slotAt(5))
    val log1 = placeAhead(a, 7)
    turn(a, (PI / 2).toFloat(), 0f)
    return listOf(log1, placeAhead(a, 7))
}
/** The creative picker puts a block in the selected slot. */
fun pick(a: MainActivity, id: Int) { tapAt(a, slotAt(9)); tapAt(a, pickerAt(id)); tapAt(a, CLOSE) }
fun recipeAt(k: Int) = floatArrayOf(500f, 94f + (k + 0.5f) * 46.2f)

@RunWith(RobolectricTestRunner::class)
class PlayTest {
    @After fun tearDown() = closeApp()

    @Test fun creativeBuildLeaveAndComeBack() {
        val a = launch()
        var g = newWorld(a, "Garden", 0)
        assertFalse(g.survival)
        val heard = java.util.concurrent.CopyOnWriteArrayList<String>()
        g.sfx = { n, v, r -> heard.add(n); Sfx.play(n, v, r) }
        turn(a, 0f, -0.9f)
        val broken = breakAhead(a)
        turn(a, PI.toFloat(), 0f)
        tapAt(a, slotAt(3))
        assertEquals(3, g.sel)
        val placed = placeAhead(a, 4)
        // Game events play their sounds, each one a file in assets/sfx.
        assertTrue(heard.containsAll(listOf("break_soft", "place_stone")))
        assertTrue(a.assets.list("sfx")!!.toList().containsAll(heard.map { "$it.wav" }))
        pick(a, B_GLASS)
        assertEquals(B_GLASS, g.hotbar[3])
        tapAt(a, PAUSE); tapAt(a, menuAt(5))
        a.screen.button("New World")
        val w = Store.listWorlds().first()
        assertTrue(File(Store.dir(w), "world.bin").length() > 0)
        a.screen.tap("Play")
        g = ready(a)
        until("the edited chunks") { g.world.loadedAt(broken[0], broken[2]) && g.world.loadedAt(placed[0], placed[2]) }
        assertEquals(0, g.world.block(broken[0], broken[1], broken[2]))
        assertEquals(4, g.world.block(placed[0], placed[1], placed[2]))
    }

    @Test fun moveJumpFlySneakAndPauseMenu() {
        val a = launch()
        val g = newWorld(a, "Moves", 0)
        val z0 = g.z
        touch(a.hud, MotionEvent.ACTION_DOWN, 90f, 390f); touch(a.hud, MotionEvent.ACTION_MOVE, 90f, 330f)
        until("walking forward") { g.z > z0 + 1f }
        touch(a.hud, MotionEvent.ACTION_UP, 90f, 330f)
        // A cancelled gesture lets go of every control, and a cancelled tap places nothing.
        val heard = java.util.concurrent.CopyOnWriteArrayList<String>()
        g.sfx = { n, _, _ -> heard.add(n) }
        turn(a, 0f, -0.5f)
        cancelTwo(a.hud, CX, CY, 650f, 388f)
        Thread.sleep(300); idle()
        assertEquals(emptyList<String>(), heard.filter { it.startsWith("place") })
        assertFalse(g.sneakHeld)
        val y0 = g.y
        touch(a.hud, MotionEvent.ACTION_DOWN, 734f, 408f)
        until("a jump") { g.y > y0 + 0.5f }
        touch(a.hud, MotionEvent.ACTION_UP, 734f, 408f)
        tapAt(a.hud, 734f, 408f)
        assertTrue(g.flying)
        touch(a.hud, MotionEvent.ACTION_DOWN, 650f, 388f)
        assertTrue(g.sneakHeld)
        val y1 = g.y
        until("flying down") { g.y < y1 - 0.5f || g.onGround }
        touch(a.hud, MotionEvent.ACTION_UP, 650f, 388f)
        assertFalse(g.sneakHeld)

        a.onBackPressed(); idle()
        tapAt(a, menuAt(1)); assertEquals(3, g.viewDist); assertEquals(3, Store.viewDist)
        tapAt(a, menuAt(2)); assertTrue(Store.alwaysDay)
        until("daylight") { g.dayTime == 0.28f }
        tapAt(a, menuAt(3)); assertEquals(0.0059f, g.sensitivity, 1e-6f); assertEquals(0.0059f, Store.touchSens, 1e-6f)
        a.onBackPressed(); idle()
        tapAt(a, slotAt(2))
        assertEquals(2, g.sel)
    }

    @Test fun petalsFallFromLeaves() {
        val a = launch()
        val g = newWorld(a, "Blossom", 0)
        // A petal that drifts over a solid block lands early, so any one petal may stop: wait for one that falls.
        val seen = HashMap<Petal, Float>()
        until("a petal to fall") { g.petals.any { seen.getOrPut(it) { it.y } > it.y + 0.3f } }
    }

    @Test fun survivalMineCraftSmeltSleep() {
        val a = launch()
        val g = newWorld(a, "Farm", 1)
        assertTrue(g.survival)
        // Build the props in creative, from the pause menu's mode switch.
        tapAt(a, PAUSE); tapAt(a, menuAt(4)); tapAt(a, menuAt(0))
        assertFalse(g.survival)
        val logs = placeLogs(a)
        pick(a, B_FURNACE)
        turn(a, (PI / 2).toFloat(), 0f); placeAhead(a, B_FURNACE)
        pick(a, B_BED)
        turn(a, (PI / 2).toFloat(), 0f); val bed = placeAhead(a, B_BED)
        tapAt(a, PAUSE); tapAt(a, menuAt(4)); tapAt(a, menuAt(0))
        assertTrue(g.survival)

        mineLogs(a, *logs.toTypedArray())
        tapAt(a, slotAt(9)); tapAt(a, recipeAt(0))                       // planks
        assertEquals(4, g.count(9)); assertEquals(1, g.count(7))
        tapAt(a, CLOSE)

        turn(a, (PI / 2).toFloat(), 0f)
        tapAt(a.hud, CX, CY)
        until("the furnace to open") { g.openFurnace != null }
        idle()                                                           // a frame shows it
        val f = g.openFurnace!!
        tapAt(a, invSlotAt(0)); tapAt(a.hud, 444f, 116f)                 // log into the input
        tapAt(a, invSlotAt(1)); tapAt(a.hud, 444f, 194f)                 // planks as fuel
        assertEquals(7, f.inS.id); assertEquals(9, f.fuel.id)
        until("charcoal") { f.out.id == 102 && f.out.n == 1 }
        tapAt(a.hud, 584f, 142f); tapAt(a, CLOSE)
        assertEquals(1, g.count(102))

        turn(a, (PI / 2).toFloat(), 0f)
        tapAt(a.hud, CX, CY)
        until("sleeping") { g.hasBed }
        assertEquals(bed[0] + 0.5f, g.spawnX); assertEquals(bed[2] + 0.5f, g.spawnZ)
    }

    @Test fun survivalTableToolsWearAndSavedState() {
        val a = launch()
        var g = newWorld(a, "Tools", 0)
        val logs = placeLogs(a)
        pick(a, B_CRAFT)
        turn(a, (PI / 2).toFloat(), 0f); placeAhead(a, B_CRAFT)
        tapAt(a, PAUSE); tapAt(a, menuAt(4)); tapAt(a, menuAt(0))
        turn(a, (PI / 2).toFloat(), 0f)
        mineLogs(a, *logs.toTypedArray())

        // The crafting table opens the crafting list.
        turn(a, (PI / 2).toFloat(), 0f)
        tapAt(a.hud, CX, CY)
        until("the crafting list") { g.placeReq.get() == 0 && !g.openInv }
        tapAt(a, recipeAt(0)); tapAt(a, recipeAt(0))                    // planks twice: 8
        tapAt(a, recipeAt(0))                                            // sticks
        assertEquals(6, g.count(9)); assertEquals(4, g.count(100))
        tapAt(a, recipeAt(2))                                            // wooden pickaxe
        assertEquals(1, g.count(110)); assertEquals(2, g.inv.indexOfFirst { it.id == 110 })
        // Drag the pickaxe onto the sticks in slot 0: they swap.
        touch(a.hud, MotionEvent.ACTION_DOWN, invSlotAt(2)[0], invSlotAt(2)[1])
        touch(a.hud, MotionEvent.ACTION_MOVE, invSlotAt(0)[0], invSlotAt(0)[1])
        touch(a.hud, MotionEvent.ACTION_UP, invSlotAt(0)[0], invSlotAt(0)[1])
        assertEquals(110, g.inv[0].id); assertEquals(100, g.inv[2].id); assertEquals(0, g.cursor.n)
        tapAt(a, CLOSE)

        // Mining with the tool wears it.
        tapAt(a, slotAt(0))
        turn(a, (PI / 2).toFloat(), 0f)
        breakAhead(a)
        assertEquals(1, g.inv[0].dmg)

        tapAt(a, PAUSE); tapAt(a, menuAt(5))
        assertEquals(1, Store.listWorlds().first().mode)
        a.screen.tap("Play")
        g = ready(a)
        assertTrue(g.survival)
        assertEquals(listOf(110, 1, 1), g.inv[0].let { listOf(it.id, it.n, it.dmg) })
        assertEquals(3, g.count(9)); assertEquals(2, g.count(100))
    }
}
