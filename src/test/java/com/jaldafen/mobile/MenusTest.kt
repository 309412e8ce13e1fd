/*
 * Drives the menus by tapping labelled views under Robolectric and checks what Store keeps. The
 * tests cover the title buttons, settings that cycle and persist, and the credits dialog. They
 * also cover the naming rules for new worlds, the world list order with deletion, and how back
 * presses are routed. Each test closes the app afterwards.
 */
package com.jaldafen.mobile

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MenusTest {
    @After fun tearDown() = closeApp()

    @Test fun titleShowsFourButtons() {
        val a = launch()
        val texts = a.screen.texts()
        println("Title screen: $texts")
        for (b in listOf("Single Player", "Multiplayer", "Settings", "Credits")) a.screen.button(b)
        assertTrue(texts.contains("YAOCRAFT"))
    }

    @Test fun settingsCycleAndPersist() {
        val a = launch()
        a.screen.tap("Settings")
        // 5 (the default) is no step, so the first tap goes to the second step.
        a.screen.tap("View distance: 5")
        // The view distance goes 5 to 4 to 6; the label shows the value before the tap.
        assertEquals(4, Store.viewDist)
        a.screen.tap("View distance: 4")
        assertEquals(6, Store.viewDist)
        a.screen.tap("Time of day: Day / night")
        assertTrue(Store.alwaysDay)
        a.screen.tap("Look speed: 4.2")
        // The look speed label is the sensitivity times 1000: 0.0059 reads as 5.9.
        assertEquals(0.0059f, Store.touchSens, 1e-6f)
        a.screen.button("Look speed: 5.9")
        a.screen.tap("Player name")
        dialog().type("   ")
        dialog().tap("Save")
        // A name that is blank after trimming is kept as null.
        assertNull(Store.playerName)
        a.screen.tap("Player name")
        dialog().type("Sakura the Builder!!")
        dialog().tap("Save")
        // The 16-character input filter keeps only the first 16 characters of the typed name.
        assertEquals("Sakura the Build", Store.playerName)
        a.screen.button("Player name: Sakura the Build")
        // A new screen reads what was kept.
        a.screen.tap("Done"); a.screen.tap("Settings")
        // A fresh settings screen shows the values kept in Store.
        a.screen.button("View distance: 6"); a.screen.button("Time of day: Always day")
    }

    @Test fun creditsOpenAndClose() {
        val a = launch()
        a.screen.tap("Credits")
        val d = dialog()
        assertTrue(d.isShowing)
        // The credits text holds the game name and its author.
        assertTrue(d.view.texts().any { it.contains("Yaocraft") && it.contains("Jaldafen") })
        d.tap("Close")
        assertFalse(d.isShowing)
    }

    @Test fun newWorldRefusesBlankAndTakenNames() {
        val a = launch()
        a.screen.tap("Single Player")
        a.screen.tap("New World")
        dialog().type("  "); dialog().tap("Next")
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast())
        // The world is created in Store directly, and the refused name differs only in case.
        Store.createWorld("Petal Hill", "", 7)
        a.screen.tap("New World")
        dialog().type("petal hill"); dialog().tap("Next")
        assertEquals("A world called \"petal hill\" already exists.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun newMapWorldPlaysThenListsNewestFirstAndDeletes() {
        val a = launch()
        val old = Store.createWorld("Old", "", 1)!!
        // Rewriting played to 5 makes this world older than any world played now.
        File(Store.dir(old), "meta.txt").writeText(File(Store.dir(old), "meta.txt").readText().replace(Regex("played=\\d+"), "played=5"))
        a.screen.tap("Single Player")
        a.screen.tap("New World")
        dialog().type("My World!"); dialog().tap("Next")
        // The new-world dialogs ask first for the map, then for the mode.
        dialog().tap("Real map: Sakura Valley")
        dialog().tap("Creative")
        val w = Store.listWorlds().first()
        // The folder name comes from the name: the space becomes an underscore and the "!" is
        // dropped.
        assertEquals("My World!", w.name); assertEquals("My_World", w.folder); assertEquals("Sakura Valley", w.map)
        assertTrue(File(Store.dir(w), "meta.txt").exists())
        val g = ready(a)
        assertTrue(g.chat.any { it.first == "Joined My World! (map: Sakura Valley)" })
        // The back key pauses; Leave world returns to the list.
        a.onBackPressed(); idle()
        tapAt(a, menuAt(5))
        val rows = a.screen.texts()
        // The world played just now is listed above the old one.
        assertTrue(rows.indexOf("My World!") in 0 until rows.indexOf("Old"))
        assertTrue(rows.any { it.startsWith("Real map: Sakura Valley   -   Creative") })
        a.screen.tap("Delete")
        // A second Delete, in the confirm dialog, removes the folder.
        dialog().tap("Delete")
        assertFalse(Store.dir(w).exists())
        assertEquals(listOf("Old"), Store.listWorlds().map { it.name })
        assertFalse(a.screen.texts().contains("My World!"))
    }

    @Test fun backKeyGoesToTitleThenFinishes() {
        val a = launch()
        a.screen.tap("Settings")
        // From a menu other than the title, back goes to the title without finishing.
        a.onBackPressed()
        a.screen.button("Single Player")
        assertFalse(a.isFinishing)
        // On the title, back finishes the activity.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
