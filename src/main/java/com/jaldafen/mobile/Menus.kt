/*
 * Builds the game's menu screens (title, world list, server list and settings) as view trees made
 * in code, not from layout resources. Each screen is a vertical column of labels and rounded
 * buttons sized in density-independent pixels, and button callbacks either pass the next screen's
 * View to the activity's show or call activity methods to play, join or return to the title. The
 * world and server screens share listScreen, whose selected row index lives in a local variable
 * that the row tap handlers write and the bottom buttons read through a getter. Settings buttons
 * change values in Store and then rewrite their own text.
 */
package com.jaldafen.mobile

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Pink android.widget-based menu screens. */
class Menus(private val a: MainActivity) {
    /**
     * Converts dp to pixels by the screen density and truncates, e.g. 44 dp at density 2.0 gives
     * 88 px.
     */
    private fun dp(v: Int) = (v * a.resources.displayMetrics.density).toInt()
    /**
     * The radius is given in dp and converted, so corners look the same size on every density.
     */
    private fun round(color: Int, r: Int = 12) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(r).toFloat()
    }

    fun label(t: String, size: Float, color: Int = Pink.text, bold: Boolean = false) =
        TextView(a).apply {
            text = t; textSize = size; setTextColor(color); gravity = Gravity.CENTER
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /**
     * A width of 0 or less means wrap the text; any positive width is taken as dp. The height is
     * fixed at 44 dp.
     */
    fun button(t: String, primary: Boolean = true, width: Int = 0, onClick: (Button) -> Unit) =
        Button(a).apply {
            text = t; isAllCaps = false; textSize = 17f; setTextColor(Color.WHITE)
            background = round(if (primary) Pink.button else Pink.buttonDim)
            minHeight = dp(44)
            minimumHeight = dp(44)
            layoutParams = LinearLayout.LayoutParams(
                if (width > 0) dp(width) else LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)
            ).apply { setMargins(dp(4), dp(4), dp(4), dp(4)) }
            // The click handler gets the button itself, so a callback can change its own text, as
            // the settings screen does.
            setOnClickListener { onClick(this) }
        }

    /**
     * The column centres its children and paints the shared background, so each screen only
     * supplies its content.
     */
    private fun column(vararg v: View) = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        setBackgroundColor(Pink.bg); setPadding(dp(24), dp(8), dp(24), dp(8))
        v.forEach { addView(it) }
    }

    fun title(): View = column(
        label("YAOCRAFT", 40f, Pink.title, bold = true),
        label("Pink voxel sandbox", 14f),
        button("Single Player", width = 280) { a.show(worlds()) },
        button("Multiplayer", width = 280) { a.show(servers()) },
        button("Settings", width = 280) { a.show(options()) },
        button("Credits", false, 280) { a.showCredits() }
    )

    /**
     * The buttons callback gets a getter, not a number, because the selection changes after the
     * bar is built.
     */
    private fun listScreen(
        title: String,
        hint: String,
        rows: List<Pair<String, String>>,
        onOpen: (Int) -> Unit = {},
        buttons: (() -> Int) -> List<View>,
    ): View {
        // An empty list starts with -1, which leaves every row unhighlighted, and the buttons
        // check for it before indexing.
        var sel = if (rows.isEmpty()) -1 else 0
        val views = mutableListOf<View>()
        // These two locals are captured by every row's click handler and remember the previous tap
        // across rows.
        var lastTap = 0L
        var lastIdx = -1
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        rows.forEachIndexed { i, r ->
            val row = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(14), dp(6), dp(14), dp(6))
                setOnClickListener {
                    // Double-tap opens the row (like double-clicking a desktop list item).
                    val now = System.currentTimeMillis()
                    // A second tap on the same row within 450 ms opens it; e.g. taps on row 2 at
                    // 1000 ms and 1300 ms are 300 ms apart, so onOpen(2) runs.
                    if (i == lastIdx && now - lastTap < 450) {
                        // Resetting lastIdx makes a third quick tap count as a new first tap, so
                        // one double tap never opens a row twice.
                        lastIdx = -1; sel = i; paint(views, sel); onOpen(i)
                    } else {
                        lastIdx = i; lastTap = now; sel = i; paint(views, sel)
                    }
                }
            }
            row.addView(TextView(a).apply {
                text = r.first; textSize = 16f; setTextColor(Color.WHITE); setTypeface(typeface, Typeface.BOLD)
            })
            row.addView(TextView(a).apply { text = r.second; textSize = 12f; setTextColor(Pink.text) })
            list.addView(row); views.add(row)
        }
        paint(views, sel)
        val scroll = ScrollView(a).apply {
            background = round(Pink.panel); addView(list)
            // A height of 0 with weight 1 makes the list take whatever height the title, hint and
            // button bar leave, so long lists scroll inside it.
            layoutParams = LinearLayout.LayoutParams(dp(560), 0, 1f).apply { setMargins(0, dp(6), 0, dp(6)) }
        }
        val bar = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            // The getter reads the captured sel at click time, so Play or Join acts on the row
            // that is highlighted then.
            buttons { sel }.forEach { addView(it) }
        }
        return column(label(title, 26f, Pink.title, bold = true), label(hint, 12f), scroll, bar)
    }

    /**
     * The selected row gets a translucent pink and all other rows are cleared, so only one row is
     * ever highlighted.
     */
    private fun paint(views: List<View>, sel: Int) {
        views.forEachIndexed { i, v ->
            v.setBackgroundColor(if (i == sel) Color.argb(110, 237, 140, 178) else Color.TRANSPARENT)
        }
    }

    // ---- Single player ----
    fun worlds(): View {
        val ws = Store.listWorlds()
        // An empty map name is shown as random terrain with its seed; mode 1 is shown as Survival
        // and any other value as Creative.
        val rows = ws.map { w ->
            val desc = if (w.map.isEmpty()) "Random terrain (seed ${w.seed})" else "Real map: ${w.map}"
            w.name to "$desc   -   ${if (w.mode == 1) "Survival" else "Creative"}   -   played ${Store.fmtDate(w.played)}"
        }
        // ws is captured, so the row indices stay valid as long as this screen lives; deleting a
        // world builds a new screen.
        return listScreen("Single Player", "Worlds are saved on this device", rows, onOpen = { i -> a.play(ws[i]) }) { sel ->
            listOf(
                button("Play", true, 110) { if (sel() >= 0) a.play(ws[sel()]) },
                button("New World", true, 130) { newWorld() },
                button("Delete", false, 110) {
                    if (sel() >= 0) confirmDelete(ws[sel()])
                },
                button("Back", false, 100) { a.showTitle() }
            )
        }
    }

    /**
     * Three dialogs are chained: name, then terrain, then game mode, each opened from a button
     * callback of the one before.
     */
    private fun newWorld() {
        PinkDialog(a).show("New World", "Name your world, then choose its terrain.",
            DialogInput("World name", "", 24),
            listOf(
                DialogButton("Next") { n ->
                    if (n.isEmpty() || Store.nameTaken(n)) {
                        // An empty or already used name only shows a toast, so the user has to
                        // press Next again.
                        a.toast(if (n.isEmpty()) "Please enter a name." else "A world called \"$n\" already exists.")
                    } else {
                        val maps = Store.availableMaps()
                        val choices = listOf("Random terrain") + maps.map { "Real map: $it" }
                        PinkDialog(a).show("Terrain for \"$n\"", null, null,
                            choices.mapIndexed { i, label ->
                                DialogButton(label) {
                                    // Choice 0 is random terrain, so the map list is offset by
                                    // one; e.g. choice 2 selects maps[1].
                                    val map = if (i == 0) "" else maps[i - 1]
                                    // Then ask for the game mode.
                                    PinkDialog(a).show("Game mode",
                                        "You can switch later from the pause menu.", null,
                                        listOf(
                                            DialogButton("Survival (collect, craft, tools)") {
                                                // A random seed from 1 to 999999 is chosen and mode
                                                // 1 means Survival; if createWorld returns null,
                                                // nothing starts.
                                                val w = Store.createWorld(n, map, (1..999999).random().toLong(), 1)
                                                if (w != null) a.play(w)
                                            },
                                            DialogButton("Creative (unlimited blocks)") {
                                                val w = Store.createWorld(n, map, (1..999999).random().toLong(), 0)
                                                if (w != null) a.play(w)
                                            },
                                            DialogButton("Cancel", false)
                                        ))
                                }
                            } + DialogButton("Cancel", false))
                    }
                },
                DialogButton("Cancel", false)
            ))
    }

    private fun confirmDelete(w: WorldMeta) {
        PinkDialog(a).show("Delete \"${w.name}\"?", "This removes the world and everything you built in it.",
            null, listOf(
                DialogButton("Delete") { Store.deleteWorld(w); a.show(worlds()) },
                DialogButton("Cancel", false)))
    }

    // ---- Multiplayer ----
    fun servers(): View {
        val s = Store.predefinedServers
        val rows = s.map { it.name to it.address }
        // Double-tapping a server joins it, just as the Join button does.
        return listScreen("Multiplayer", "Join the Yaocraft server", rows, onOpen = { i -> a.join(s[i]) }) { sel ->
            listOf(
                button("Join", true, 130) { if (sel() >= 0) a.join(s[sel()]) },
                button("Back", false, 100) { a.showTitle() }
            )
        }
    }

    // ---- Options ----
    private fun optionText(i: Int): String = when (i) {
        0 -> "Player name: ${Store.playerName ?: "(not set)"}"
        1 -> "View distance: ${Store.viewDist} chunks"
        2 -> "Time of day: ${if (Store.alwaysDay) "Always day" else "Day / night"}"
        else -> "Look speed: %.1f".format(Store.touchSens * 1000)
    }

    fun options(): View {
        val items = mutableListOf<View>()
        items.add(label("Settings", 26f, Pink.title, bold = true))
        repeat(4) { i ->
            items.add(button(optionText(i), width = 320) { b ->
                when (i) {
                    0 -> a.askName { b.text = optionText(0) }
                    1 -> {
                        // A distance not found in viewSteps gives index -1, which is raised to 0,
                        // so the next tap picks the second step; the modulo wraps from the last
                        // step back to the first.
                        val k = Store.viewSteps.indexOf(Store.viewDist).coerceAtLeast(0)
                        Store.viewDist = Store.viewSteps[(k + 1) % Store.viewSteps.size]
                    }
                    // Look speed rises by 0.0017 from 0.0025, shown as 2.5, 4.2, 5.9 and 7.6;
                    // because 0.0076 is above 0.0075, the next tap goes back to 0.0025.
                    2 -> Store.alwaysDay = !Store.alwaysDay
                    else -> Store.touchSens = if (Store.touchSens > 0.0075f) 0.0025f else Store.touchSens + 0.0017f
                }
                // The name button's text is updated by the askName callback instead, once a name
                // has been entered.
                if (i != 0) b.text = optionText(i)
            })
        }
        // With no admin cookies stored, the sign-in flow updates the text when it finishes;
        // otherwise clearing the cookies signs out at once.
        items.add(button(adminText(), width = 320) { b ->
            if (Store.adminCookies.isEmpty()) a.adminSignIn { b.text = adminText() }
            else { Store.adminCookies = ""; b.text = adminText() }
        })
        items.add(button("Done", false, 320) { a.showTitle() })
        return column(*items.toTypedArray())
    }

    private fun adminText() =
        if (Store.adminCookies.isEmpty()) "Play as admin: Off (sign in with email)"
        else "Play as admin: ON (tap to sign out)"
}
