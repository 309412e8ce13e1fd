package com.jaldafen.mobile

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// Drives the app as a user would: taps on the views MainActivity shows.

private var shown: MainActivity? = null
private var controller: ActivityController<MainActivity>? = null
fun launch(): MainActivity {
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    return controller!!.get().also { shown = it }
}
/** Ends the test's activity, and with it a game still on. */
fun closeApp() { controller?.pause()?.stop()?.destroy(); controller = null; shown = null }

fun View.all(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)
fun View.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }
fun View.button(label: String): Button = all().filterIsInstance<Button>().firstOrNull { it.text.startsWith(label) }
    ?: throw AssertionError("no button \"$label\" in ${texts()}")
fun View.tap(label: String) { button(label).performClick(); idle() }

val MainActivity.screen: View get() = window.decorView
val MainActivity.hud: HudView get() = screen.all().filterIsInstance<HudView>().first()

fun dialog(): Dialog = ShadowDialog.getLatestDialog()
val Dialog.view: View get() = window!!.decorView
fun Dialog.type(text: String) { view.all().filterIsInstance<EditText>().first().setText(text) }
fun Dialog.tap(label: String) = view.tap(label)

/** Runs the main looper, then draws the screen as the display would (Robolectric draws nothing itself). */
fun idle() {
    shadowOf(Looper.getMainLooper()).idle()
    shown?.window?.decorView?.let { if (it.width > 0) it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
}

/** Waits (running the main looper) until [what] holds. */
fun until(what: String, seconds: Int = 30, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!cond()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10); idle()
    }
}

fun touch(v: View, action: Int, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0)); idle()
}
/** A first finger at (x, y), a second at (x2, y2), then the system cancels the gesture. */
fun cancelTwo(v: View, x: Float, y: Float, x2: Float, y2: Float) {
    touch(v, MotionEvent.ACTION_DOWN, x, y)
    val t = SystemClock.uptimeMillis()
    val p = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
    val c = arrayOf(floatArrayOf(x, y), floatArrayOf(x2, y2)).map { MotionEvent.PointerCoords().apply { this.x = it[0]; this.y = it[1] } }.toTypedArray()
    for (action in listOf(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_CANCEL)) {
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, p, c, 0, 0, 1f, 1f, 0, 0, 0, 0)); idle()
    }
}
fun tapAt(v: View, x: Float, y: Float) { touch(v, MotionEvent.ACTION_DOWN, x, y); touch(v, MotionEvent.ACTION_UP, x, y) }
/** Press and hold until [done], as a long press. */
fun holdAt(v: View, x: Float, y: Float, done: () -> Boolean) {
    touch(v, MotionEvent.ACTION_DOWN, x, y)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    until("the hold to finish", 20, done)
    touch(v, MotionEvent.ACTION_UP, x, y)
}
