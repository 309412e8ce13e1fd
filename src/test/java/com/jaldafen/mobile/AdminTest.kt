/*
 * Tests admin sign-in against an in-process SignInService, which the app reaches through the
 * yaocraft.auth property. The success path enters the emailed code, then joins a GameServer and
 * checks that the session cookies reach it and that leaving keeps them. Signing out clears them.
 * Further tests cover a wrong code and a service that cannot be reached.
 */
package com.jaldafen.mobile

import com.jaldafen.auth.SignInService
import com.jaldafen.server.GameServer
import com.jaldafen.server.Terrain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    /**
     * Port 0 lets the service bind any free port, which setUp then reads.
     */
    private val service = SignInService(0).start()
    private val email = "admin@example.org"

    /**
     * Set before each launch, so the app's auth calls reach this service.
     */
    @Before fun setUp() { System.setProperty("yaocraft.auth", "http://localhost:${service.port}") }
    @After fun tearDown() { closeApp(); service.close(); System.clearProperty("yaocraft.auth") }

    private fun askCode(a: MainActivity) {
        // The button's label shows the current state; tapping "Off" opens the email dialog.
        a.screen.tap("Settings"); a.screen.tap("Play as admin: Off")
        val first = dialog()
        first.type(email); first.tap("Send code")
        // The code dialog exists only after sendCode has returned on its background thread, so the
        // test waits for a dialog other than the first.
        until("the code dialog") { dialog() !== first }
    }

    @Test fun signInWithEmailedCodeThenAdminInMultiplayer() {
        val a = launch()
        askCode(a)
        // The service records each code sent, keyed by email, and the test types that code.
        dialog().type(service.outbox[email]!!); dialog().tap("Sign in")
        until("signed in") { Store.adminCookies.startsWith("session=") }
        a.screen.button("Play as admin: ON")
        assertEquals(email, Store.adminEmail)

        val port = freePort()
        // The yaocraft.server property makes Join connect to this server.
        val server = GameServer("Test server", port, "", Terrain(1, null), null).apply { start() }
        System.setProperty("yaocraft.server", "localhost:$port")
        try {
            a.screen.tap("Done")
            val g = join(a)
            // The server keeps each player's admin value, which should equal the cookies the app
            // stored.
            until("the admin session at the server") { server.players.any { it.admin == Store.adminCookies } }
            until("the server's answer") { g.chat.any { it.first == "Admin session received." } }
            // Pause, then the fifth menu row, leaves the world.
            tapAt(a, PAUSE); tapAt(a, menuAt(5))
        } finally { server.close(); System.clearProperty("yaocraft.server") }
        // Signing out clears the session.
        a.screen.tap("Back"); a.screen.tap("Settings"); a.screen.tap("Play as admin: ON")
        // Tapping "ON" signs out at once, with no dialog.
        assertEquals("", Store.adminCookies)
        a.screen.button("Play as admin: Off")
    }

    @Test fun wrongCodeIsRefused() {
        val a = launch()
        askCode(a)
        // Types a six-digit code that always differs from the one sent.
        dialog().type(if (service.outbox[email] == "000000") "000001" else "000000"); dialog().tap("Sign in")
        until("the refusal") { ShadowToast.getTextOfLatestToast() == "Wrong or expired code." }
        assertEquals("", Store.adminCookies)
        a.screen.button("Play as admin: Off")
    }

    @Test fun serviceDownCannotBeReached() {
        // The service is closed before launch, so sending the code cannot connect.
        service.close()
        val a = launch()
        a.screen.tap("Settings"); a.screen.tap("Play as admin: Off")
        dialog().type(email); dialog().tap("Send code")
        until("the failure") { ShadowToast.getTextOfLatestToast() == "Could not reach the server." }
    }
}
