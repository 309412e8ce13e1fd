/*
 * Tests multiplayer against a real GameServer on a free port, which Join reaches through the
 * yaocraft.server property. Other players are Game objects with no view. Only the activity's game
 * has a frame thread, so the tests advance the others by calling step inside each until loop. The
 * tests cover seeing each other, chat, hits and respawn, kicks for a taken name with reconnect, a
 * lost connection, and an unreachable server.
 */
package com.jaldafen.mobile

import com.jaldafen.server.GameServer
import com.jaldafen.server.Terrain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import kotlin.math.hypot

/**
 * Binds port 0, reads the port chosen, and closes the socket so the caller can use that port.
 */
fun freePort() = ServerSocket(0).use { it.localPort }
/**
 * Join creates a new game screen, and hud.game is that screen's game.
 */
fun join(a: MainActivity): Game { a.screen.tap("Multiplayer"); a.screen.tap("Join"); return a.hud.game }

@RunWith(RobolectricTestRunner::class)
class MultiplayerTest {
    private val port = freePort()
    private val server = GameServer("Test server", port, "", Terrain(1, null), null)
    private val others = mutableListOf<Game>()

    @Before fun setUp() { server.start(); System.setProperty("yaocraft.server", "localhost:$port") }
    /**
     * The app closes first, then the extra games, then the server.
     */
    @After fun tearDown() { closeApp(); others.forEach { it.stop() }; server.close(); System.clearProperty("yaocraft.server") }

    /** Another player on the server; the test runs its frames (step). */
    private fun other(name: String) = Game("localhost", port, name).also { it.start(); others.add(it) }
    /**
     * One 16 ms frame.
     */
    private fun step(g: Game) = g.update(0.016f)

    @Test fun playersSeeEachOtherChatAndHit() {
        val a = launch(); Store.playerName = "Alice"
        val bob = other("Bob")
        val g = join(a)
        until("both players in") { step(bob); g.physicsOn && bob.physicsOn }
        assertTrue(g.survival)
        // The other player is put 2 blocks ahead in +z and stopped; it is repeated each pass
        // because his own steps move him.
        fun inFront() { bob.x = g.x; bob.z = g.z + 2f; bob.vx = 0f; bob.vz = 0f }
        // A tag appears only once the projected point is in front of the camera.
        until("Alice sees Bob's name tag") { inFront(); step(bob); a.hud.gl.tags.any { it.name == "Bob" } }
        until("Bob sees Alice") { step(bob); bob.remotes.values.any { it.name == "Alice" } }

        // 710,34 is the chat button.
        tapAt(a.hud, 710f, 34f); dialog().type("hello bob"); dialog().tap("Send")
        until("Alice's chat at Bob") { step(bob); bob.chat.any { it.first == "<Alice> hello bob" } }
        bob.sendChat("hi alice")
        until("Bob's chat at Alice") { step(bob); g.chat.any { it.first == "<Bob> hi alice" } }

        var n = 0
        // Taps the middle only every 40th pass, not on every pass; the loop stops at the first
        // damage.
        until("a hit on Bob") { inFront(); step(bob); if (n++ % 40 == 0) tapAt(a.hud, CX, CY); bob.health < 20f }
        // 17 plus or minus 0.5 means one hit took about 3 of 20 health.
        assertEquals(17f, bob.health, 0.5f)
        assertTrue(bob.vz > 0f)                                        // knocked back, away from Alice
        until("Bob to die", 60) {
            step(bob)
            // Death shows as a toast starting with "You died".
            if (bob.toast.startsWith("You died")) true
            else { inFront(); if (n++ % 40 == 0) tapAt(a.hud, CX, CY); false }
        }
        // After death the player is back near the spawn point with full health.
        assertTrue(hypot(bob.x - bob.spawnX, bob.z - bob.spawnZ) < 0.5f)
        assertEquals(20f, bob.health, 0.5f)
    }

    @Test fun takenNameIsKickedWithBackAndReconnect() {
        val a = launch(); Store.playerName = "Alice"
        // The lower-case name still counts as the one taken, so the name check ignores case.
        val other = other("alice")
        until("the other player in") { step(other); other.spawned }
        val g = join(a)
        until("the kick") { g.fatal }
        assertEquals("The name Alice is already playing.", g.status)
        // Reconnect builds a new Game through the again action.
        tapAt(a.hud, 400f, 283f)                                       // Reconnect
        val again = a.hud.game
        assertNotSame(g, again)
        until("the second kick") { again.fatal }
        // Back leaves the game and returns to the server list.
        tapAt(a.hud, 400f, 360f)                                       // Back
        a.screen.button("Join")
    }

    @Test fun connectionLossShowsBackAndReconnect() {
        val a = launch()
        val g = join(a)
        until("joined") { g.physicsOn }
        // Closing the server drops the client's connection.
        server.close()
        until("the loss") { g.fatal }
        assertEquals("Connection lost", g.status)
        tapAt(a.hud, 400f, 360f)
        a.screen.button("Join")
    }

    @Test fun unreachableServerShowsCouldNotConnect() {
        // A freed port with nothing listening, so the connect fails.
        System.setProperty("yaocraft.server", "localhost:${freePort()}")
        val a = launch()
        val g = join(a)
        until("the failure") { g.fatal }
        assertTrue(g.status, g.status.startsWith("Could not connect: "))
        // Back on a game that could not connect also returns to the server list.
        a.onBackPressed(); idle()
        a.screen.button("Join")
    }
}
