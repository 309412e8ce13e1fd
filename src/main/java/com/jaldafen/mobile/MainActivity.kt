/*
 * Runs every screen of the app on one activity. onCreate loads the stores and tables before the
 * title menu is built, and show() swaps the content view while clearing the hud reference. play
 * and join both go through startGame, which stacks the renderer under the HUD and starts the game.
 * A non-null hud marks a running game, and both onBackPressed and onDestroy branch on it. The
 * admin dialogs run their network calls on a plain thread and come back to the UI thread through
 * runOnUiThread.
 */
package com.jaldafen.mobile

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import java.io.File
import java.io.IOException

/** The app's one activity: menu screens, and the game screen (renderer under the HUD). */
class MainActivity : Activity() {
    /**
     * Built on first use, which is showTitle in onCreate, so it comes after every load there.
     */
    private val menus by lazy { Menus(this) }
    /**
     * Kept so onBackPressed can tell, by identity, whether the title screen is the one showing.
     */
    private var titleView: View? = null
    private var screen: View? = null
    /**
     * Non-null only while a game screen shows: show() clears it, and startGame sets it after its
     * own show call.
     */
    private var hud: HudView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All four loads finish before the first menu is built, and the menus and dialogs read
        // from Store.
        Store.init(this); Blocks.load(this); Items.load(this); Sfx.init(this)
        showTitle()
    }

    /**
     * Every screen change goes through here, so any new view drops the hud; after leaving a game,
     * back presses go to the menu rules again.
     */
    fun show(view: View) { hud = null; screen = view; setContentView(view) }
    fun showTitle() { val t = menus.title(); show(t); titleView = t }
    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    fun showCredits() = PinkDialog(this).show("Credits", "Yaocraft\nby Jaldafen", null, listOf(DialogButton("Close")))

    /**
     * The input filter caps the name at 16 characters, and PinkDialog hands Save the trimmed text.
     */
    fun askName(done: () -> Unit) = PinkDialog(this).show("Player name", null,
        DialogInput("Your name", Store.playerName ?: "", 16),
        listOf(DialogButton("Save") { Store.playerName = it; done() }, DialogButton("Cancel", false)))

    /** Signs in as admin with a code sent by email; done() runs once the session cookies are kept. */
    fun adminSignIn(done: () -> Unit) = PinkDialog(this).show("Play as admin", "A sign-in code is sent to your email.",
        DialogInput("Email", Store.adminEmail, 80), listOf(DialogButton("Send code") { email ->
            background({ AdminAuth.sendCode(email) }) { r ->
                if (!r.ok) toast(r.message)
                else PinkDialog(this).show("Enter the code", "Sent to $email", DialogInput("Code", "", 6), listOf(
                    DialogButton("Sign in") { pin ->
                        background({ AdminAuth.verify(email, pin) }) { v ->
                            if (v.ok) { Store.adminCookies = v.cookies; Store.adminEmail = email; done() } else toast(v.message)
                        }
                    }, DialogButton("Cancel", false)))
            }
        }, DialogButton("Cancel", false)))

    /**
     * then always runs on the UI thread once work returns, whatever screen is showing by then;
     * work itself runs off the UI thread, so it may block on the network.
     */
    private fun <T> background(work: () -> T, then: (T) -> Unit) {
        Thread { val r = work(); runOnUiThread { then(r) } }.start()
    }

    /** Single player: the world runs on the embedded server. */
    fun play(w: WorldMeta) {
        Store.touch(w)
        // An IOException from preparing the map or from starting the embedded server becomes a
        // null port, handled below as a single failure.
        val port = try { Store.ensureMap(w.map); LocalServer.start(w) } catch (e: IOException) { null }
        if (port == null) { toast("Could not start the world \"${w.name}\"."); return }
        // Connects over loopback to the port the embedded server returned, and passes no reconnect
        // action. On leaving, the world keeps the mode the game ended in (1 survival, 0 creative)
        // and the server stops.
        startGame(Game("127.0.0.1", port, Store.displayName, File(Store.dir(w), "player.txt"), w.mode), null) { g ->
            w.mode = if (g.survival) 1 else 0; Store.touch(w); LocalServer.stop(); menus.worlds()
        }
    }

    fun join(s: ServerEntry) {
        // Splits at the last colon, so "host:25565" gives host "host" and port 25565; a port that
        // is not a number makes toInt throw. again rebuilds a fresh Game through join(s).
        startGame(Game(s.address.substringBeforeLast(':'), s.address.substringAfterLast(':').toInt(), Store.displayName, Store.mpSaveFile()), { join(s) }) { menus.servers() }
    }

    /** Shows the game; leaving ends it, and back() gives the screen to return to. */
    private fun startGame(g: Game, again: (() -> Unit)?, back: (Game) -> View) {
        // Settings are copied onto the game before any view reads them.
        g.viewDist = Store.viewDist; g.alwaysDay = Store.alwaysDay; g.sensitivity = Store.touchSens
        val gl = GLView(this, g)
        // Leaving swaps the screen first, so the frame thread has ended before the game stops.
        fun leave(then: () -> Unit) { show(View(this)); g.stop(); then() }
        // The reconnect action is wrapped in leave only when again is given, so single player gets
        // none.
        val h = HudView(this, g, gl, { chat(g) }, { leave { show(back(g)) } }, again?.let { { leave(it) } })
        // gl is added first, so the HUD draws above the renderer in the FrameLayout.
        show(FrameLayout(this).apply { addView(gl); addView(h) })
        // Set after show, because show clears hud.
        hud = h
        // The game starts only once its views are attached, and attaching starts GLView's frame
        // thread.
        g.start()
    }

    private fun chat(g: Game) = PinkDialog(this).show("Chat", null, DialogInput("Message", "", 100),
        listOf(DialogButton("Send") { g.sendChat(it) }, DialogButton("Cancel", false)))

    /**
     * show(View) detaches the game views first, which ends GLView's frame thread before the game
     * stops; LocalServer.stop runs for multiplayer games too.
     */
    override fun onDestroy() {
        // A game still on ends with the activity.
        hud?.let { show(View(this)); it.game.stop(); LocalServer.stop() }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A local copy lets the null check smart-cast, which a var property does not allow.
        val h = hud
        when {
            // In a game the HUD handles back; on any other menu back goes to the title, and on the
            // title it finishes the activity.
            h != null -> h.onBack()
            screen !== titleView -> showTitle()
            else -> finish()
        }
    }
}
