/*
 * Draws the touch controls over the 3-D view and turns touches into game input. onTouchEvent sends
 * each pointer to down, move and up. These give the pointer a role (joystick, look, jump or
 * sneak), stored in roles, and write movement, aim, break and place requests into game; releaseAll
 * clears all of them whenever an overlay takes over. A touch goes first to the failure dialog,
 * then the pause menu, then the survival inventory (slot clicks, drag-and-drop, a scrolling craft
 * list) or the creative block picker, and only then to the HUD controls. onDraw redraws every
 * frame, and the same layout helpers feed both drawing and hit tests, so what is drawn and what is
 * tapped stay in step.
 */
package com.jaldafen.mobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Draws the controls HUD on top of the game view and routes touches.
 */
class HudView(
    ctx: Context,
    val game: Game,
    val gl: GLView,
    val onChat: () -> Unit,
    val onQuit: () -> Unit,
    val onReconnect: (() -> Unit)? = null
) : View(ctx) {
    /**
     * Pixels per dp; every size below is given in dp and multiplied by this, so the HUD keeps its
     * physical size across screen densities.
     */
    private val dp = resources.displayMetrics.density
    private fun vw() = width.toFloat()
    private fun vh() = height.toFloat()

    // ---- layout ----
    private fun joyR() = 62f * dp
    /**
     * Joystick centre sits one radius plus a 28dp margin in from the bottom-left corner, so the
     * base circle touches that margin on both sides.
     */
    private fun joyC(): PointF { val m = 28f * dp; return PointF(m + joyR(), vh() - m - joyR()) }
    private fun flyC() = PointF(vw() - 66f * dp, vh() - 160f * dp)
    private fun jumpC() = PointF(vw() - 66f * dp, vh() - 72f * dp)
    private fun sneakC() = PointF(vw() - 150f * dp, vh() - 92f * dp)
    private fun pauseC() = PointF(vw() - 34f * dp, 34f * dp)
    private fun chatC() = PointF(vw() - 90f * dp, 34f * dp)
    /**
     * Slot size is 46dp unless ten slots would not fit: on a 560px-wide view, width/14 = 40px
     * wins, keeping the ten-slot bar (nine items plus the inventory button) inside the screen.
     */
    private fun slot(): Float = minOf(46f * dp, vw() / 14f)
    /**
     * Left edge that centres all ten slots, the inventory button included.
     */
    private fun hbX(): Float = (vw() - 10 * slot()) / 2f   // centred bar
    private fun hbY(): Float = vh() - slot() - 8f * dp
    /**
     * Centre of the tenth slot (index 9), where the inventory button and its three dots are drawn.
     */
    private fun pinvC(): PointF = PointF(hbX() + 9.5f * slot(), hbY() + slot() / 2)

    /**
     * Shared fill/stroke paint; each drawing step sets the style, colour and width it needs,
     * because earlier steps leave theirs behind.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); textSize = 13f * dp; setShadowLayer(3f * dp, 1f, 1f, 0xFF000000.toInt())
    }
    /**
     * Bitmap filtering is off, so the 16px atlas tiles scale up as sharp pixels instead of being
     * blurred.
     */
    private val icon = Paint().apply { isFilterBitmap = false }
    /**
     * Main-thread handler, used only to post and cancel the long-press check.
     */
    private val handler = Handler(Looper.getMainLooper())

    // ---- touch state ----
    private enum class Role { JOY, LOOK, JUMP, SNEAK, FLY, NONE }
    /**
     * Role of each pointer id, set in down and removed in up; move looks it up, so a pointer
     * without a role moves nothing.
     */
    private val roles = HashMap<Int, Role>()
    /**
     * Pointer id that owns the joystick, or -1; only one finger steers at a time.
     */
    private var joyId = -1
    private var joyX = 0f; private var joyY = 0f
    /**
     * Pointer id that owns looking, or -1; a second finger in the look area is ignored while one
     * is active.
     */
    private var lookId = -1
    private var paused = false
    /**
     * Last position of the look finger, used to turn each move into a look delta.
     */
    private var lastX = 0f; private var lastY = 0f
    /**
     * Where the look finger went down; distance from here decides when a tap becomes a look drag.
     */
    private var downX = 0f; private var downY = 0f
    /**
     * Time the look finger went down, used to tell a quick tap (place) from a hold.
     */
    private var downT = 0L
    /**
     * True once the look finger has travelled past the 10dp tap threshold.
     */
    private var moved = false
    private var holding = false          // long-press break
    /**
     * Runs 280ms after a look touch starts; if that finger is still down and has not moved, the
     * touch turns into a break hold.
     */
    private val longPress = Runnable {
        if (lookId >= 0 && !moved) { holding = true; game.breakHeld = true }
    }

    /**
     * Maps a screen point to the range -1..1 with y pointing up, plus the aspect ratio: the centre
     * gives (0, 0, w/h) and the top-left corner gives (-1, 1, w/h).
     */
    private fun aimOf(x: Float, y: Float): FloatArray =
        floatArrayOf(x / vw() * 2 - 1, 1 - y / vh() * 2, vw() / vh())

    /**
     * True when the point is within r of the centre; round targets use this, with radii that can
     * be larger than the drawn boxes.
     */
    private fun hit(c: PointF, r: Float, x: Float, y: Float) =
        hypot(x - c.x, y - c.y) <= r

    /**
     * Only the pointer that caused DOWN or UP is handled for those actions; MOVE walks every
     * pointer, because Android batches all pointers into one move event.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val i = e.actionIndex
        val id = e.getPointerId(i)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> down(id, e.getX(i), e.getY(i))
            MotionEvent.ACTION_MOVE -> {
                // Inventory drags follow the first pointer only: the cursor item tracks it, and a
                // move of more than 10dp from the press turns a pick-up into a drag.
                if (invOpen && game.survival) { curX = e.x; curY = e.y
                    if (dragOrigin != null && hypot(e.x - dragDX, e.y - dragDY) > 10f * dp) dragMoved = true
                    if (listDown) {
                        // The craft list scrolls only after an 8dp vertical move, so a slightly
                        // shaky tap still counts as a tap on a recipe.
                        if (abs(e.y - downPY) > 8f * dp) dragged = true
                        // Moving the finger down lowers the scroll offset, which shows earlier
                        // rows; it stops at 0 here, and the upper limit is applied when the list
                        // is drawn.
                        if (dragged) craftScroll = (craftScroll - (e.y - lastInvY)).coerceAtLeast(0f)
                        lastInvY = e.y
                    }
                }
                for (k in 0 until e.pointerCount) move(e.getPointerId(k), e.getX(k), e.getY(k))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> up(id, e.getX(i), e.getY(i))
            // CANCEL ends a drag as a lift does, then lets go of every pointer's control; a
            // cancelled tap places and crafts nothing.
            MotionEvent.ACTION_CANCEL -> { if (invOpen && game.survival) invUp(e.x, e.y); listDown = false; releaseAll() }
        }
        // Every event asks for a redraw, and the event is always consumed, so the view underneath
        // gets no touches.
        invalidate()
        return true
    }

    private fun down(id: Int, x: Float, y: Float) {
        // While the world has failed, only the two dialog buttons respond; their boxes match the
        // rectangles drawn in onDraw's status overlay.
        if (game.fatal) {                 // touch-only: tap the dialog buttons
            if (x > vw()*0.35f && x < vw()*0.65f && y > vh()*0.68f && y < vh()*0.82f) { onQuit(); return }
            // The Reconnect box answers only when a reconnect callback was given, in step with the
            // button being drawn only then.
            if (onReconnect != null && x > vw()*0.35f && x < vw()*0.65f && y > vh()*0.52f && y < vh()*0.66f) { onReconnect.invoke(); return }
            return
        }
        // Order matters: the pause menu, then the inventories, take a touch before any HUD
        // control, so a control cannot be hit through an overlay.
        if (paused) { menuTap(x, y); return }
        // Survival inventory is a real UI: drag with a cursor item.
        if (invOpen && game.survival) { curX = x; curY = y; survDown(x, y); return }
        if (invOpen) { curX = x; curY = y; applyInvTap(x, y); return }
        // HUD tap targets
        if (hit(pauseC(), 26f * dp, x, y)) { paused = true; releaseAll(); return }
        if (hit(chatC(), 26f * dp, x, y)) { onChat(); return }
        // A hit in the first nine slots selects one: x = hbX + 2.5 slots gives (2.5·slot)/slot = 2
        // and selects slot 2. The clamp keeps edge rounding inside 0..8.
        if (y > hbY() && x > hbX() && x < hbX() + 9 * slot()) {
            game.sel = ((x - hbX()) / slot()).toInt().coerceIn(0, 8); return
        }
        // The inventory button also takes touches 4dp above the bar, which makes a small target
        // easier to hit.
        if (y > hbY() - 4 * dp && x > hbX() + 9 * slot() && x < hbX() + 10 * slot()) {
            invOpen = true; return
        }
        // Jump is held for as long as this finger stays down; tapJump also runs once on the press.
        if (hit(jumpC(), 46f * dp, x, y)) { roles[id] = Role.JUMP; game.jumpHeld = true; game.tapJump(); return }
        if (hit(sneakC(), 34f * dp, x, y)) { roles[id] = Role.SNEAK; game.sneakHeld = true; return }
        // Left zone belongs to the joystick, even above it.
        if (x < vw() * 0.42f && y > vh() * 0.3f && joyId < 0) {
            roles[id] = Role.JOY; joyId = id; joyMove(x, y); return
        }
        // Everything else looks around; tap places, hold breaks.
        if (lookId < 0) {
            roles[id] = Role.LOOK; lookId = id; lastX = x; lastY = y; downX = x; downY = y
            game.touchAim = aimOf(x, y)
            downT = System.currentTimeMillis(); moved = false; holding = false
            handler.postDelayed(longPress, 280L)
        }
    }

    private fun joyMove(x: Float, y: Float) {
        // Offset from the centre in units of the radius: a finger 31dp right of centre with a 62dp
        // radius gives dx = 0.5.
        val c = joyC(); var dx = (x - c.x) / joyR(); var dy = (y - c.y) / joyR()
        // Beyond the rim the vector is scaled back to length 1, so speed stays capped and the knob
        // stays on the edge.
        val l = hypot(dx, dy); if (l > 1f) { dx /= l; dy /= l }
        joyX = dx * joyR(); joyY = dy * joyR()
        // Dead zone: any axis under 12% of the radius counts as 0, so a resting thumb does not
        // creep; outside it the raw value passes through, so moveX jumps from 0 to about 0.12.
        val dz = 0.12f
        game.moveX = if (abs(dx) < dz) 0f else dx
        // Screen y grows downward, so it is negated: pushing the knob up gives positive forward
        // movement.
        game.moveY = if (abs(dy) < dz) 0f else -dy   // up = forward
    }

    private fun move(id: Int, x: Float, y: Float) {
        when (roles[id]) {
            Role.JOY -> joyMove(x, y)
            Role.LOOK -> {
                // Once the finger moves past the tap threshold it is looking,
                // not tapping — the aim ray must stop following it.
                if (!moved && !holding && hypot(x - downX, y - downY) > 10f * dp) {
                    moved = true; handler.removeCallbacks(longPress); game.touchAim = null
                }
                // During a hold, the aim follows the finger and the camera turns with it as well.
                if (holding) game.touchAim = aimOf(x, y)   // hold still breaks
                // Look input is the change in pixels since the last move; nothing turns before the
                // threshold, so small tap jitter leaves the view still.
                if (holding || moved) game.addLook(x - lastX, y - lastY)
                lastX = x; lastY = y
            }
            else -> {}
        }
    }

    private fun up(id: Int, x: Float, y: Float) {
        // Runs for every lift while the survival inventory is open, whichever pointer lifted, to
        // finish or cancel any item drag.
        if (invOpen && game.survival) invUp(x, y)
        // A lift that started in the craft list is consumed here and goes no further to role
        // handling; only a lift without a scroll crafts, and the press position chooses the
        // recipe.
        if (listDown) {                      // finish a craft-list tap
            listDown = false
            if (!dragged) craftTap(downPX, downPY)
            return
        }
        when (roles.remove(id)) {
            // Clearing the knob offset and both move axes stops the player as soon as the thumb
            // leaves.
            Role.JOY -> { joyId = -1; joyX = 0f; joyY = 0f; game.moveX = 0f; game.moveY = 0f }
            Role.LOOK -> {
                // The long-press callback is removed first, so a timer still waiting cannot start
                // a break after the finger is gone.
                handler.removeCallbacks(longPress); lookId = -1; game.touchAim = null
                if (holding) { game.breakHeld = false; holding = false; return }
                // A place needs a lift within 280ms with no movement; at 280ms the long press
                // would already have turned the touch into a hold.
                if (!moved && System.currentTimeMillis() - downT < 280L) {
                    // Place at the point where the finger lifted.
                    game.placeAim = aimOf(x, y)
                    // Placing is requested by bumping a counter instead of setting a flag, so two
                    // quick taps count as two requests.
                    game.placeReq.incrementAndGet()
                }
            }
            Role.JUMP -> game.jumpHeld = false
            Role.SNEAK -> game.sneakHeld = false
            else -> {}
        }
    }

    /** Release everything so no control stays stuck. */
    private fun releaseAll() {
        // Called when a pause, an overlay or a cancel takes over; every held input is zeroed and
        // all pointer roles are forgotten, so no control stays active.
        game.moveX = 0f
        game.moveY = 0f
        game.jumpHeld = false
        game.sneakHeld = false
        game.breakHeld = false
        roles.clear()
        joyId = -1; lookId = -1; joyX = 0f; joyY = 0f
        holding = false; game.touchAim = null
        handler.removeCallbacks(longPress)
    }

    // ---- pause menu ----
    private fun menuRects(): List<RectF> {
        // Six 300dp-wide buttons, 40dp tall with 10dp gaps, stacked from 17% of the height. The
        // same list drives drawMenu and menuTap, so their indices must match.
        val w = 300f * dp; val h = 40f * dp; val x = (vw() - w) / 2
        val top = vh() * 0.17f; val g = 10f * dp
        return List(6) { k -> RectF(x, top + k * (h + g), x + w, top + k * (h + g) + h) }
    }

    /**
     * View distances the menu cycles through, in chunks.
     */
    private val viewSteps = intArrayOf(3, 4, 6, 8, 10)

    private fun menuTap(x: Float, y: Float) {
        val r = menuRects()
        when {
            r[0].contains(x, y) -> paused = false
            r[1].contains(x, y) -> {
                // Cycle the view distance through the allowed steps.
                val k = viewSteps.indexOf(game.viewDist)
                // After 10 comes 3 again, because the index wraps with the modulo.
                game.viewDist = viewSteps[(k + 1) % viewSteps.size]
                Store.viewDist = game.viewDist
            }
            r[2].contains(x, y) -> {
                game.alwaysDay = !game.alwaysDay; Store.alwaysDay = game.alwaysDay
            }
            r[3].contains(x, y) -> {
                // Steps 0.0025 → 0.0042 → 0.0059 → 0.0076; that last value is above 0.0075, so the
                // next tap wraps back to 0.0025. The menu shows these ×1000, as 2.5, 4.2, 5.9,
                // 7.6.
                game.sensitivity = if (game.sensitivity > 0.0075f) 0.0025f else game.sensitivity + 0.0017f
                Store.touchSens = game.sensitivity
            }
            // Switching mode saves the player at once; leaving the world saves before the quit
            // callback.
            r[4].contains(x, y) -> { game.survival = !game.survival; game.savePlayer() }
            r[5].contains(x, y) -> { game.savePlayer(); onQuit() }
        }
    }

    // ================= inventory screen =================

    fun onBack(): Boolean {
        // A failed world stays on the dialog until the user chooses.
        post {
            // Posted to the view's queue so the state changes happen on the UI thread together
            // with drawing. Back is always reported as handled, and each press steps out one
            // layer: failure dialog, pause menu, inventory, and finally opening the pause menu.
            when {
                game.fatal -> onQuit()
                paused -> paused = false
                invOpen -> { invOpen = false; game.closeInventory() }
                else -> { paused = true; releaseAll() }
            }
            invalidate()
        }
        return true
    }

    // ---- close button ----
    private fun closeR() = RectF(vw() - 112f * dp, 10f * dp, vw() - 12f * dp, 48f * dp)

    private fun drawCloseButton(c: Canvas) {
        // Top-right 100×38dp box; both inventory screens test taps against this same rectangle
        // before anything else.
        val r = closeR()
        paint.style = Paint.Style.FILL; paint.color = Pink.button
        c.drawRoundRect(r, 10f * dp, 10f * dp, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f * dp
        paint.color = 0x88FFFFFF.toInt()
        c.drawRoundRect(r, 10f * dp, 10f * dp, paint)
        // The text paint is shared, so alignment is put back to LEFT after centred text; other
        // draw code relies on that default.
        textPaint.textAlign = Paint.Align.CENTER; textPaint.textSize = 15f * dp
        c.drawText("Close", r.centerX(), r.centerY() + 5f * dp, textPaint)
        textPaint.textAlign = Paint.Align.LEFT
    }

    /** (cell, x0, y0) for the 8-wide block grid — shared by draw and tap. */
    private fun invGrid(): Triple<Float, Float, Float> {
        // Cell size is 52dp unless the height is small (h/6.5); the 8 columns are centred, and the
        // grid starts at 14% of the height.
        val cell = minOf(52f * dp, vh() / 6.5f); val cols = 8
        val x0 = (vw() - cols * cell) / 2; val y0 = vh() * 0.14f
        return Triple(cell, x0, y0)
    }

    /**
     * Ids start at 1 and skip bedrock, so grid position i shows invBlocks()[i], which must match
     * drawInventory.
     */
    private fun invBlocks() = (1 until Blocks.info.size).filter { it != B_BEDROCK }

    /** Tap puts the block in the selected hotbar slot; a tap off the blocks closes. */
    private fun applyInvTap(x: Float, y: Float) {
        if (closeR().contains(x, y)) { invOpen = false; game.closeInventory(); return }
        val (cell, x0, y0) = invGrid()
        // The offsets are given a floor by truncation toward zero, which maps points just left of
        // or above the grid to cell 0; the explicit x < x0 and y < y0 checks below catch those.
        val cx = ((x - x0) / cell).toInt(); val cy = ((y - y0) / cell).toInt()
        if (x < x0 || y < y0 || cx !in 0..7) { invOpen = false; game.closeInventory(); return }
        // Cells run row by row, eight per row: row 1, column 2 gives index 10. With only 10 blocks
        // that cell is empty, and tapping it closes the picker.
        val idx = cy * 8 + cx
        val blocks = invBlocks()
        if (idx in blocks.indices) game.hotbar[game.sel] = blocks[idx]
        else { invOpen = false; game.closeInventory(); return }   // grid cell without a block
    }

    // Draw an atlas tile or item sprite into a dst rect.
    private fun tile(c: Canvas, t: Int, dst: RectF) {
        // Tiles are 16px squares, row by row, with Blocks.cols per row: tile cols + 2 starts at u
        // = 32, v = 16.
        val u = (t % Blocks.cols) * 16; val v = (t / Blocks.cols) * 16
        c.drawBitmap(Blocks.atlas, Rect(u, v, u + 16, v + 16), dst, icon)
    }

    // Textured 3-D block preview (iso cube with top/left/right baked shading).
    private val cubePaint = Paint().apply { isFilterBitmap = false }
    private val cubeM = Matrix()

    /**
     * setPolyToPoly maps the tile's four corners onto the face's quad, giving an affine or
     * perspective warp of the whole atlas.
     */
    private fun cubeFace(c: Canvas, tile: Int, q: FloatArray, shade: Float) {
        val tx = (tile % Blocks.cols) * 16f; val ty = (tile / Blocks.cols) * 16f
        cubeM.setPolyToPoly(floatArrayOf(tx, ty, tx + 16, ty, tx + 16, ty + 16, tx, ty + 16), 0, q, 0, 4)
        // Shade becomes a multiply colour: 0.8 gives rgb(204,204,204), which darkens every channel
        // of the texture to 80%.
        val s = (255 * shade).toInt()
        cubePaint.colorFilter = LightingColorFilter(Color.rgb(s, s, s), 0)
        c.save()
        val path = Path().apply { moveTo(q[0], q[1]); lineTo(q[2], q[3]); lineTo(q[4], q[5]); lineTo(q[6], q[7]); close() }
        // Clipping to the quad stops the rest of the warped atlas from drawing outside this face;
        // save/restore undoes both the clip and the matrix.
        c.clipPath(path); c.concat(cubeM)
        c.drawBitmap(Blocks.atlas, 0f, 0f, cubePaint)
        c.restore()
    }

    private fun blockIcon(c: Canvas, b: Int, dst: RectF) {
        val bi = Blocks.info[b]
        // Cross-shaped blocks have no cube, so their first texture is drawn flat.
        if (bi.cross) { tile(c, bi.tex[0], dst); return }
        val w = dst.width(); val h = dst.height()
        val x0 = dst.left; val y0 = dst.top; val cx = dst.centerX()
        // Corners of the faces, in order top-left, top-right, bottom-right, bottom-left, so the
        // tile lies upright: a hexagon whose top diamond spans the upper half of dst.
        val left = floatArrayOf(x0, y0 + h * 0.25f, cx, y0 + h * 0.5f, cx, y0 + h, x0, y0 + h * 0.75f)
        val right = floatArrayOf(cx, y0 + h * 0.5f, x0 + w, y0 + h * 0.25f, x0 + w, y0 + h * 0.75f, cx, y0 + h)
        val top = floatArrayOf(cx, y0, x0 + w, y0 + h * 0.25f, cx, y0 + h * 0.5f, x0, y0 + h * 0.25f)
        // Faces are drawn left, right, top, each at a fixed brightness; the top is drawn last, at
        // full brightness, so it covers the shared edge.
        cubeFace(c, bi.tex[4], left, 0.8f)
        cubeFace(c, bi.tex[0], right, 0.6f)
        cubeFace(c, bi.tex[2], top, 1.0f)
        // The filter is cleared so cubePaint carries no leftover shade.
        cubePaint.colorFilter = null
    }

    // Rounded rect helper; a stroke of 0 skips the outline.
    private fun rbox(c: Canvas, r: RectF, rad: Float, fill: Int, stroke: Int) {
        paint.style = Paint.Style.FILL; paint.color = fill
        c.drawRoundRect(r, rad, rad, paint)
        if (stroke != 0) {
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f * dp
            paint.color = stroke
            c.drawRoundRect(r, rad, rad, paint)
        }
    }

    private fun chevron(c: Canvas, x: Float, y: Float, s: Float, up: Boolean) {
        // Draws a V of half-width s; up=true points it upward (jump), up=false points it downward
        // (sneak).
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 4f * dp
        paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
        paint.color = 0xFFFFFFFF.toInt()
        val k = if (up) 1f else -1f
        val p = Path().apply { moveTo(x - s, y + k * s * 0.4f); lineTo(x, y - k * s * 0.4f); lineTo(x + s, y + k * s * 0.4f) }
        // The stroke cap goes back to BUTT because paint is shared; the round join is left as it
        // is.
        c.drawPath(p, paint); paint.strokeCap = Paint.Cap.BUTT
    }

    private fun circle(c: Canvas, ctr: PointF, r: Float, fill: Int, stroke: Int = 0x66FFFFFF) {
        paint.style = Paint.Style.FILL; paint.color = fill; c.drawCircle(ctr.x, ctr.y, r, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f * dp; paint.color = stroke
        c.drawCircle(ctr.x, ctr.y, r, paint)
    }

    private fun label(c: Canvas, s: String, x: Float, y: Float, size: Float = 13f) {
        // Centres the text on (x, y): the baseline is pushed down by 35% of the text size, roughly
        // half the height of the capitals.
        textPaint.textSize = size * dp; textPaint.textAlign = Paint.Align.CENTER
        c.drawText(s, x, y + textPaint.textSize * 0.35f, textPaint); textPaint.textAlign = Paint.Align.LEFT
    }

    // ---- drawing ----
    override fun onDraw(c: Canvas) {
        // Draw order is layering: world tags and chat, then controls, hotbar, hearts, flash,
        // overlays, and the pause menu last, so it sits on top.
        val w = vw(); val h = vh()

        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f * dp; paint.color = 0xCCFFFFFF.toInt()

        // other players' name tags (projected by the renderer)
        for (t in gl.tags) {
            textPaint.textAlign = Paint.Align.CENTER; textPaint.textSize = 14f * dp
            c.drawText(t.name, t.x, t.y, textPaint)
        }
        textPaint.textAlign = Paint.Align.LEFT; textPaint.textSize = 12f * dp
        val dbg = String.format(
            "%.0f fps  xyz %.0f %.0f %.0f  chunks %d (%d drawn)  players %d",
            game.fps, game.x, game.y, game.z, game.chunkCount, gl.drawnChunks, game.remotes.size + 1)
        // The debug text is formatted every frame, but drawn only when the stored setting is on;
        // the player count includes the local player (+1).
        if (Store.showDebug) c.drawText(dbg, 10 * dp, 18 * dp, textPaint)

        // chat history (fade old lines)
        val now = System.currentTimeMillis()
        var cy = 40 * dp
        // Shows up to the last six chat lines; a line older than 12s is skipped, and in its last
        // 2s it fades: at age 11s the alpha is 255·(1/2) ≈ 127.
        for (m in game.chat.takeLast(6)) {
            val age = (now - m.second) / 1000f
            if (age > 12f) continue
            textPaint.alpha = (255 * minOf(1f, (12f - age) / 2f)).toInt()
            c.drawText(m.first, 10 * dp, cy, textPaint); cy += 16 * dp
        }
        // Alpha is put back, because the text paint is shared with everything drawn after this.
        textPaint.alpha = 255

        // joystick — translucent base, knob follows the thumb
        val jc = joyC()
        run {
            val jr = joyR()
            val baseR = RectF(jc.x - jr, jc.y - jr, jc.x + jr, jc.y + jr)
            rbox(c, baseR, 22f * dp, 0x33000000, 0x44FFFFFF)
            // movement nipple (white puck, off-centre while dragging)
            val kr = 26f * dp
            // The knob is drawn at the offset joyMove stored, which is already clamped to the base
            // radius, so it never leaves the base.
            rbox(c, RectF(jc.x + joyX - kr, jc.y + joyY - kr, jc.x + joyX + kr, jc.y + joyY + kr),
                14f * dp, 0x66FFFFFF, 0x00000000)
            // direction marks
            listOf(Pair(0, -1), Pair(0, 1), Pair(-1, 0), Pair(1, 0)).forEach { (dx, dy) ->
                paint.style = Paint.Style.FILL; paint.color = 0x44FFFFFF
                c.drawRoundRect(RectF(jc.x + dx * jr * 0.78f - 3f * dp, jc.y + dy * jr * 0.78f - 3f * dp,
                    jc.x + dx * jr * 0.78f + 3f * dp, jc.y + dy * jr * 0.78f + 3f * dp), 2f * dp, 2f * dp, paint)
            }
        }

        // jump button
        val jb = jumpC()
        rbox(c, RectF(jb.x - 36f * dp, jb.y - 36f * dp, jb.x + 36f * dp, jb.y + 36f * dp),
            16f * dp, if (game.flying) 0x8860D060.toInt() else if (game.jumpHeld) 0x88FFFFFF.toInt() else 0x44000000, 0x66FFFFFF)
        chevron(c, jb.x, jb.y, 16f * dp, true)

        // sneak button
        val sb = sneakC()
        rbox(c, RectF(sb.x - 27f * dp, sb.y - 27f * dp, sb.x + 27f * dp, sb.y + 27f * dp),
            13f * dp, if (game.sneakHeld) 0x88FFFFFF.toInt() else 0x44000000, 0x66FFFFFF)
        chevron(c, sb.x, sb.y, 12f * dp, false)

        // pause button
        val pb = pauseC()
        rbox(c, RectF(pb.x - 22f * dp, pb.y - 22f * dp, pb.x + 22f * dp, pb.y + 22f * dp),
            11f * dp, 0x55000000, 0x66FFFFFF)
        paint.style = Paint.Style.FILL; paint.color = 0xFFFFFFFF.toInt()
        c.drawRoundRect(RectF(pb.x - 8f * dp, pb.y - 9f * dp, pb.x - 3f * dp, pb.y + 9f * dp), 2f * dp, 2f * dp, paint)
        c.drawRoundRect(RectF(pb.x + 3f * dp, pb.y - 9f * dp, pb.x + 8f * dp, pb.y + 9f * dp), 2f * dp, 2f * dp, paint)

        // chat button
        val cb = chatC()
        rbox(c, RectF(cb.x - 22f * dp, cb.y - 22f * dp, cb.x + 22f * dp, cb.y + 22f * dp),
            11f * dp, 0x55000000, 0x66FFFFFF)
        paint.style = Paint.Style.FILL; paint.color = 0xFFFFFFFF.toInt()
        c.drawRoundRect(RectF(cb.x - 11f * dp, cb.y - 9f * dp, cb.x + 11f * dp, cb.y + 6f * dp), 4f * dp, 4f * dp, paint)
        val tail = Path().apply {
            moveTo(cb.x - 4f * dp, cb.y + 5f * dp); lineTo(cb.x - 8f * dp, cb.y + 12f * dp); lineTo(cb.x + 2f * dp, cb.y + 5f * dp); close()
        }
        c.drawPath(tail, paint)

        // hotbar
        val s = slot(); val bx = hbX(); val by = hbY()
        paint.style = Paint.Style.FILL; paint.color = 0x88000000.toInt()
        c.drawRoundRect(RectF(bx - 3 * dp, by - 3 * dp, bx + 10 * s + 3 * dp, by + s + 3 * dp), 8 * dp, 8 * dp, paint)
        for (i in 0 until 9) {
            val r = RectF(bx + i * s + 4 * dp, by + 4 * dp, bx + (i + 1) * s - 4 * dp, by + s - 4 * dp)
            // In survival the hotbar shows the first nine inventory slots (inv[0..8]); in creative
            // it shows the block ids in hotbar.
            if (game.survival) {
                val sl = game.inv[i]
                if (sl.n > 0) { itemIcon(c, sl.id, r); stackExtras(c, sl, r) }
            } else {
                blockIcon(c, game.hotbar[i], r)
            }
        }
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f * dp; paint.color = 0xFFFFFFFF.toInt()
        // The white frame marks the selected slot over the full slot size, without the 4dp inset
        // the icons get.
        c.drawRect(bx + game.sel * s, by, bx + (game.sel + 1) * s, by + s, paint)
        // inventory button
        paint.style = Paint.Style.FILL; paint.color = 0x33FFFFFF
        c.drawRoundRect(RectF(bx + 9 * s + 4 * dp, by + 4 * dp, bx + 10 * s - 4 * dp, by + s - 4 * dp), 6 * dp, 6 * dp, paint)
        paint.color = 0xFFFFFFFF.toInt()
        for (k in -1..1) c.drawCircle(pinvC().x + k * 8 * dp, pinvC().y, 2.6f * dp, paint)

        // Survival HUD: hearts above the hotbar.
        if (game.survival && game.spawned && !game.fatal) {
            // Each heart is a 9×6 pixel pattern drawn with 2.1dp cells, and neighbouring hearts
            // are 8 cells apart.
            val ps = 2.1f * dp                       // pixel art: 9 cols x 6 rows
            val hw = ps * 8f                         // spacing between hearts
            val hx0 = bx + 0.5f * s
            val hy0 = by - 7f * ps - 22f * dp
            // 9x6 heart bitmap.
            val pat = arrayOf("..XX.XX..", ".XXXXXXX.", ".XXXXXXX.", "..XXXXX..", "...XXX...", "....X....")
            for (k in 0 until 10) {                  // 10 containers = 20 hp
                // Heart k covers health k·2 to k·2+2: at health 7, heart 3 gets (7-6)/2 = 0.5,
                // heart 4 gets 0 and is drawn dark.
                val frac = (game.health - k * 2f).coerceIn(0f, 2f) / 2f
                for (ry in pat.indices) {
                    val row = pat[ry]
                    for (rx in row.indices) {
                        if (row[rx] != 'X') continue
                        paint.style = Paint.Style.FILL
                        // A full heart is all red; a partly filled one reds only columns 0–4, its
                        // left half, whatever the fraction.
                        paint.color = when {
                            rx < 4 && frac <= .5f && frac > 0f -> 0xFFE02828.toInt()   // half: left
                            frac >= 1f || (frac > 0f && rx <= 4) -> 0xFFE02828.toInt()
                            else -> 0x66000000.toInt()
                        }
                        // Columns step 0.9 cells apart and each cell is 0.9 wide, so the pixels
                        // touch without overlapping.
                        val x0 = hx0 + k * hw + rx * ps * 0.9f
                        c.drawRect(x0, hy0 + ry * ps, x0 + ps * 0.9f, hy0 + (ry + 1) * ps, paint)
                    }
                }
            }
        }
        // hurt flash
        if (game.hurtFlash > 0f) {
            paint.style = Paint.Style.FILL
            // The alpha grows with hurtFlash: 0.4 gives alpha 90 and 0.2 gives 45, over the colour
            // 0xE02828.
            paint.color = ((game.hurtFlash / 0.4f * 90).toInt() shl 24) or 0xE02828
            c.drawRect(0f, 0f, w, h, paint)
        }

        // selected name
        val hid = game.held()
        drawHand(c, hid)
        textPaint.textAlign = Paint.Align.CENTER; textPaint.textSize = 12f * dp
        // Id 0 means an empty hand: no name is shown, and drawHand returns early.
        if (hid != 0) c.drawText(Items.name(hid), w / 2f, by - 8 * dp, textPaint)
        textPaint.textAlign = Paint.Align.LEFT

        // toast
        if (game.toastT > 0f) {
            // The toast fades out during its final second: toastT 0.5 gives alpha 127.
            textPaint.alpha = (255 * minOf(1f, game.toastT)).toInt()
            textPaint.textAlign = Paint.Align.CENTER; textPaint.textSize = 14f * dp
            c.drawText(game.toast, w / 2, h * 0.22f, textPaint)
            textPaint.alpha = 255; textPaint.textAlign = Paint.Align.LEFT
        }

        // status overlay
        if (game.status.isNotEmpty()) {
            paint.style = Paint.Style.FILL; paint.color = 0xAA000000.toInt()
            c.drawRect(0f, h * 0.38f, w, h * 0.5f, paint)
            label(c, game.status, w / 2, h * 0.44f, 16f)
            // The dialog buttons are drawn only when the status is non-empty, but the taps in down
            // check only game.fatal.
            if (game.fatal) {
                if (onReconnect != null) {
                    val rr = RectF(w*0.35f, h*0.52f, w*0.65f, h*0.66f)
                    paint.style = Paint.Style.FILL; paint.color = Pink.button
                    c.drawRoundRect(rr, 12f*dp, 12f*dp, paint)
                    label(c, "Reconnect", w / 2, h * 0.59f, 18f)
                }
                val r = RectF(w*0.35f, h*0.68f, w*0.65f, h*0.82f)
                paint.style = Paint.Style.FILL; paint.color = if (onReconnect != null) Pink.buttonDim else Pink.button
                c.drawRoundRect(r, 12f*dp, 12f*dp, paint)
                label(c, "Back", w / 2, h * 0.75f, 18f)
            }
        }

        // A requested inventory or an open furnace opens the inventory UI automatically.
        if (game.openInv && !invOpen) {
            game.openInv = false
            invOpen = true; craftScroll = 0f
            releaseAll()
        }
        // An open furnace is not consumed here: for as long as openFurnace is set and the panel is
        // closed, the panel opens again on the next frame.
        if (game.openFurnace != null && !invOpen) { invOpen = true; craftScroll = 0f; releaseAll() }
        if (invOpen) { if (game.survival) drawSurvInventory(c) else drawInventory(c); drawCloseButton(c) }
        if (paused) drawMenu(c)
        // Asks for another frame right away, so the HUD redraws continuously and picks up game
        // state changes without being told.
        postInvalidateOnAnimation()
    }

    private fun itemIcon(c: Canvas, id: Int, dst: RectF) {
        if (Items.isItem(id)) tile(c, Items.tile(id), dst) else blockIcon(c, id, dst)
    }

    private fun stackExtras(c: Canvas, sl: Slot, r: RectF) {
        // The count is shown for stacks above 1, and for a single item only when it has no
        // durability; a lone tool shows its wear bar instead.
        if (sl.n > 1 || (sl.n == 1 && Items.durability(sl.id) == 0)) {
            textPaint.textAlign = Paint.Align.RIGHT; textPaint.textSize = 11f * dp
            c.drawText(sl.n.toString(), r.right + 2f * dp, r.bottom + 2f * dp, textPaint)
            textPaint.textAlign = Paint.Align.LEFT
        }
        val du = Items.durability(sl.id)
        if (du > 0 && sl.dmg > 0) {
            // Remaining fraction: durability 60 with 15 damage gives f = 0.75, a bar
            // three-quarters full, coloured rgb(63,191,30), which moves from green toward red as
            // wear grows.
            val f = 1f - sl.dmg.toFloat() / du
            paint.style = Paint.Style.FILL; paint.color = 0xCC000000.toInt()
            c.drawRect(r.left, r.bottom, r.right, r.bottom + 3f * dp, paint)
            paint.color = Color.rgb(((1f - f) * 255).toInt(), (f * 255).toInt(), 30)
            c.drawRect(r.left, r.bottom, r.left + r.width() * f, r.bottom + 3f * dp, paint)
        }
    }

    // ===== survival inventory (drag cursor item, crafting with qty) =====
    private var invOpen = false
    /**
     * Scroll offset of the craft list in pixels; it is kept ≥ 0 while dragging and ≤ the content
     * overflow while drawing.
     */
    private var craftScroll = 0f
    /**
     * True while a press that started in the craft list is down; up then decides between a tap and
     * a scroll.
     */
    private var listDown = false
    /**
     * Where the current inventory press started, used for the 10dp drag threshold.
     */
    private var dragDX = 0f
    private var dragDY = 0f
    private var dragMoved = false
    /**
     * Slot the cursor item was picked up from in this press, or null; only then can lifting
     * elsewhere drop it.
     */
    private var dragOrigin: SlotT? = null
    /**
     * Last touch position in the inventory; the cursor item and the drop hint are drawn here.
     */
    private var curX = 0f
    private var curY = 0f
    /**
     * Press position in the craft list; craftTap uses it, not the lift position.
     */
    private var downPX = 0f
    private var downPY = 0f
    private var lastInvY = 0f
    private var dragged = false

    /**
     * Cell size is the smallest of 44dp, a ninth of half the width, and the height left after 70dp
     * split into 5.2 cells, so the grid stays within the left half.
     */
    private fun sCell() = minOf(44f * dp, minOf(vw() * 0.50f / 9f, (vh() - 70f * dp) / 5.2f))
    private fun sX0() = 12f * dp
    private fun sY0() = vh() * 0.15f
    private fun slotRect(row: Int, col: Int): RectF {
        val cw = sCell()
        val x = sX0() + col * cw
        // Rows 0–2 are the main inventory, and row 3, the hotbar, is pushed down 10dp; each box is
        // 3dp smaller than its cell, which leaves gaps.
        val y = sY0() + row * cw + if (row == 3) 10f * dp else 0f   // gap before the hotbar row
        val st = 3f * dp
        return RectF(x, y, x + cw - st, y + cw - st)
    }
    private fun panelX() = sX0() + 9 * sCell() + 14f * dp
    /**
     * Filtered again on every call, so the list a tap uses matches the one just drawn only while
     * the inventory does not change in between.
     */
    private fun craftables(): List<Recipe> = Items.recipes.filter { game.canCraft(it) }

    private fun lh() = sCell() * 1.05f
    private fun listTop() = sY0() + 22f * dp

    /**
     * outputOnly marks a slot items can be taken from but not dropped into.
     */
    private class SlotT(val slot: Slot, val rect: RectF, val outputOnly: Boolean)

    private fun slotTargets(): List<SlotT> {
        val out = ArrayList<SlotT>()
        /**
         * Row 3 maps to inv[0..8], the hotbar, and rows 0–2 map to inv[9..35]: row 1, column 4 is
         * index 9 + 9 + 4 = 22. The rectangles must match drawSurvInventory's.
         */
        for (row in 0 until 4) for (col in 0 until 9)
            out.add(SlotT(game.inv[if (row == 3) col else 9 + row * 9 + col], slotRect(row, col), false))
        val f = game.openFurnace
        if (f != null) {
            // The furnace slot rectangles repeat the ones drawn in drawSurvInventory, so hits land
            // on the boxes the player sees.
            val cw = sCell(); val px = panelX(); val py = sY0() + 22f * dp
            out.add(SlotT(f.inS, RectF(px, py, px + cw, py + cw), false))
            out.add(SlotT(f.fuel, RectF(px, py + cw + 34f * dp, px + cw, py + 2 * cw + 34f * dp), false))
            out.add(SlotT(f.out, RectF(px + 3.2f * cw, py + 0.6f * cw, px + 4.2f * cw, py + 1.6f * cw), true))
        }
        return out
    }
    private fun nearestSlot(x: Float, y: Float): SlotT? {
        var best: SlotT? = null; var bd = Float.MAX_VALUE
        // A touch counts for the slot with the nearest centre, but only within 0.75 cell of it; a
        // touch between far-apart boxes finds none.
        val lim = sCell() * 0.75f
        for (t in slotTargets()) {
            val dd = hypot(x - t.rect.centerX(), y - t.rect.centerY())
            if (dd < bd && dd <= lim) { bd = dd; best = t }
        }
        return best
    }

    private fun invUp(x: Float, y: Float) {
        val o = dragOrigin; dragOrigin = null
        // A drop happens only after a real drag, from a slot the item was picked up from, with
        // something still on the cursor; a plain tap leaves the item on the cursor for a later
        // tap.
        if (o != null && dragMoved && game.cursor.n > 0) {
            val t = nearestSlot(x, y)
            // A valid target is a different slot that is not output-only; whatever that slot does
            // not take is returned to the origin. Any other lift returns the item to where it came
            // from.
            if (t != null && !t.outputOnly && t.slot !== o.slot) {
                game.slotClick(t.slot)
                if (game.cursor.n > 0) game.slotClick(o.slot)
            } else game.slotClick(o.slot)
        }
        dragMoved = false
    }

    private fun survDown(x: Float, y: Float) {
        if (closeR().contains(x, y)) { invOpen = false; game.closeInventory(); return }
        // Drag state resets on every press, so an old origin cannot be dropped by a later lift.
        dragDX = x; dragDY = y; dragMoved = false; dragOrigin = null
        val t = nearestSlot(x, y)
        if (t != null) {
            val had = game.cursor.n > 0
            game.slotClick(t.slot, t.outputOnly)
            // The origin is recorded only when this click moved items from the slot onto an empty
            // cursor; putting items down or swapping cannot start a drag.
            if (!had && game.cursor.n > 0) dragOrigin = t     // possible drag-out
            return
        }
        // Without a furnace, the area right of the grid is the craft list; the press is only
        // recorded here, and up decides whether to craft.
        if (game.openFurnace == null && x > panelX()) { listDown = true; dragged = false; downPX = x; downPY = y; lastInvY = y; return }
        // Touches left of the grid, above its top half, or in the bottom 30dp close the screen;
        // both checks can run on the same touch.
        if (x < sX0() || y < sY0() * 0.5f) { invOpen = false; game.closeInventory() }
        if (y > vh() - 30 * dp) { invOpen = false; game.closeInventory() }
    }

    private fun craftTap(x: Float, y: Float) {
        val list = craftables()
        val top = listTop() - craftScroll
        // The row comes from the press position plus the scroll offset: lh 46, scroll 20, y =
        // listTop + 100 gives (100 + 20) / 46 = 2, the third recipe.
        val idx = ((y - top) / lh()).toInt()
        // The y ≥ listTop check rejects presses above the list, which truncation would otherwise
        // map to row 0.
        if (y >= listTop() && idx in list.indices) game.craft(list[idx])
    }

    private fun drawSurvInventory(c: Canvas) {
        paint.style = Paint.Style.FILL; paint.color = 0xE0291F26.toInt()
        c.drawRect(0f, 0f, vw(), vh(), paint)
        val f = game.openFurnace
        textPaint.textAlign = Paint.Align.LEFT; textPaint.textSize = 15f * dp; textPaint.color = Pink.text
        c.drawText(if (f != null) "Furnace" else "Inventory", sX0(), sY0() - 10 * dp, textPaint)
        textPaint.color = 0xFFFFFFFF.toInt()

        // main grid (row 3 = hotbar, drawn after a gap)
        for (row in 0 until 4) for (col in 0 until 9) {
            // The same index mapping as slotTargets; since sel is 0–8, only hotbar-row boxes can
            // get the selected highlight.
            val idx = if (row == 3) col else 9 + row * 9 + col
            val r = slotRect(row, col)
            paint.style = Paint.Style.FILL; paint.color = Pink.panel
            c.drawRect(r, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = if (idx == game.sel) 3f * dp else dp
            paint.color = if (idx == game.sel) 0xFFED8CB2.toInt() else 0x55FFC7DB
            c.drawRect(r, paint)
            val sl = game.inv[idx]
            if (sl.n > 0) {
                val ir = RectF(r); ir.inset(4f * dp, 4f * dp)
                itemIcon(c, sl.id, ir); stackExtras(c, sl, ir)
            }
        }

        // side panel: furnace slots or crafting list
        val px = panelX(); val cw = sCell(); val py = sY0() + 22f * dp
        if (f != null) {
            val inR = RectF(px, py, px + cw, py + cw)
            val fuR = RectF(px, py + cw + 34f * dp, px + cw, py + 2 * cw + 34f * dp)
            val ouR = RectF(px + 3.2f * cw, py + 0.6f * cw, px + 4.2f * cw, py + 1.6f * cw)
            drawSlotBox(c, inR, f.inS); drawSlotBox(c, fuR, f.fuel); drawSlotBox(c, ouR, f.out)
            textPaint.textSize = 11f * dp
            c.drawText("input", px + cw + 6f * dp, py + 0.6f * cw, textPaint)
            c.drawText("fuel (coal / wood)", px + cw + 6f * dp, fuR.top + 0.6f * cw, textPaint)
            c.drawText("result", ouR.left, ouR.bottom + 14f * dp, textPaint)
            // progress bars
            paint.style = Paint.Style.FILL; paint.color = 0x99000000.toInt()
            c.drawRect(px, py + cw + 10f * dp, px + cw, py + cw + 16f * dp, paint)
            if (f.burn > 0f) { paint.color = 0xFFFF8C26.toInt()
                // The burn bar fills cw · burn/burnMax; the minOf keeps it within one cell if burn
                // is larger than burnMax.
                c.drawRect(px, py + cw + 10f * dp, px + cw * minOf(1f, f.burn / f.burnMax), py + cw + 16f * dp, paint) }
            paint.color = 0x99000000.toInt()
            c.drawRect(px + 1.8f * cw, py + 1f * cw, px + 3f * cw, py + 1f * cw + 6f * dp, paint)
            paint.color = 0xFFED8CB2.toInt()
            // The smelt arrow fills 1.2 cells as prog goes from 0 to the smelt time, capped at
            // full.
            c.drawRect(px + 1.8f * cw, py + 1f * cw, px + (1.8f + 1.2f * minOf(1f, f.prog / Items.smeltSeconds)) * cw, py + 1f * cw + 6f * dp, paint)
            textPaint.textSize = 10f * dp
            c.drawText("Burns: coal, charcoal, logs, planks, sticks", px, py + 2f * cw + 56 * dp, textPaint)
            c.drawText("Smelts: iron/gold, sand, cobble, logs", px, py + 2f * cw + 70f * dp, textPaint)
        } else {
            textPaint.textSize = 14f * dp; textPaint.color = Pink.text
            c.drawText("Crafting (what you can make)", px, sY0() - 10 * dp, textPaint)
            textPaint.color = 0xFFFFFFFF.toInt()
            val list = craftables(); val lhh = lh()
            val content = list.size * lhh
            // The largest scroll is the list height minus the visible space: 10 rows of 46px in
            // 300px of room gives 160. Clamping here also repairs an offset left too large after
            // the list shrinks.
            val maxS = maxOf(0f, content - (vh() - listTop() - 10f * dp))
            craftScroll = minOf(craftScroll, maxS)
            c.save()
            // Clipped so rows that are scrolled partly out do not draw over the title or the
            // screen edge.
            c.clipRect(px, listTop(), vw() - 8 * dp, vh() - 6 * dp)
            for ((i, r) in list.withIndex()) {
                val ry = listTop() + i * lhh - craftScroll
                val rect = RectF(px, ry, vw() - 12 * dp, ry + lhh - 4 * dp)
                // Rows wholly outside the visible area are skipped, not drawn into the clip.
                if (rect.bottom < listTop() || rect.top > vh()) continue
                paint.style = Paint.Style.FILL; paint.color = 0xFF4A3644.toInt()
                c.drawRoundRect(rect, 6 * dp, 6 * dp, paint)
                val ir = RectF(rect.left + 4 * dp, rect.top + 4 * dp, rect.left + lhh - 8 * dp, rect.bottom - 4 * dp)
                itemIcon(c, r.out, ir)
                textPaint.textSize = 13f * dp
                c.drawText(Items.name(r.out) + if (r.n > 1) " x" + r.n else "", ir.right + 8 * dp, rect.top + lhh * 0.38f, textPaint)
                textPaint.textSize = 10f * dp; textPaint.color = 0xFFD9BFCB.toInt()
                // Each ingredient is read as [id, count] and printed as count then name.
                c.drawText(r.ins.joinToString(", ") { "${it[1]} ${Items.name(it[0])}" }, ir.right + 8 * dp, rect.top + lhh * 0.72f, textPaint)
                textPaint.color = 0xFFFFFFFF.toInt()
            }
            c.restore()
            if (list.isEmpty()) {
                textPaint.textSize = 12f * dp
                c.drawText("Collect logs, stone and ore:", px, listTop() + 20 * dp, textPaint)
                c.drawText("recipes you can make show up here.", px, listTop() + 38 * dp, textPaint)
            }
        }

        // drop-target hint while dragging across slots
        if (dragMoved && game.cursor.n > 0) {
            val t = nearestSlot(curX, curY)
            if (t != null && !t.outputOnly) {
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f * dp; paint.color = 0xFFFFE08A.toInt()
                c.drawRect(t.rect, paint)
            }
        }

        // cursor item
        if (game.cursor.n > 0) {
            // The cursor item floats centred on the finger at 0.8 cell, drawn last, so it covers
            // the slots.
            val r = RectF(curX - cw * 0.4f, curY - cw * 0.4f, curX + cw * 0.4f, curY + cw * 0.4f)
            itemIcon(c, game.cursor.id, r); stackExtras(c, game.cursor, r)
        }
        textPaint.textSize = 11f * dp; textPaint.textAlign = Paint.Align.CENTER
        c.drawText("Tap a slot to pick up / put down. Tap outside to close.", vw() * 0.30f, vh() - 8 * dp, textPaint)
        textPaint.textAlign = Paint.Align.LEFT
    }

    private fun drawSlotBox(c: Canvas, r: RectF, sl: Slot) {
        paint.style = Paint.Style.FILL; paint.color = Pink.panel; c.drawRect(r, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = dp; paint.color = 0x88FFC7DB.toInt(); c.drawRect(r, paint)
        if (sl.n > 0) { val ir = RectF(r); ir.inset(4 * dp, 4 * dp); itemIcon(c, sl.id, ir); stackExtras(c, sl, ir) }
    }

    /** The held item in the bottom corner, tilted by the swing. */
    private fun drawHand(c: Canvas, id: Int) {
        if (id == 0) return
        // Icon size is 96dp, or 26% of the height on short screens; swing is capped at 1, so the
        // sway stays in range.
        val s = minOf(96f * dp, vh() * 0.26f)
        val swing = minOf(1f, game.swing)
        val x = vw() * 0.66f + 14f * swing * dp
        val y = vh() - s * 0.9f - 18f * swing * dp
        // Rotates about the icon centre from -18° at rest to 22° at full swing, while moving 14dp
        // right and 18dp up.
        c.save(); c.rotate(-18f + 40f * swing, x, y)
        itemIcon(c, id, RectF(x - s / 2, y - s / 2, x + s / 2, y + s / 2))
        c.restore()
    }

    // ===== pause menu =====
    private fun drawMenu(c: Canvas) {
        paint.style = Paint.Style.FILL; paint.color = 0xAA000000.toInt()
        c.drawRect(0f, 0f, vw(), vh(), paint)
        label(c, "Paused", vw() / 2, vh() * 0.12f, 22f)
        val r = menuRects()
        // Sensitivity is shown ×1000 with one decimal, so 0.0025 reads 2.5.
        val s = String.format("%.1f", game.sensitivity * 1000f)
        // Label order must match menuTap's rectangle indices, since both use menuRects.
        val labels = listOf(
            "Back to game",
            "View distance: ${game.viewDist} chunks",
            "Time of day: ${if (game.alwaysDay) "Always day" else "Day / night"}",
            "Look speed: $s",
            "Game mode: ${if (game.survival) "Survival" else "Creative"}  (tap to switch)",
            "Leave world")
        r.forEachIndexed { i, rect ->
            paint.style = Paint.Style.FILL; paint.color = Pink.button
            c.drawRoundRect(rect, 12f * dp, 12f * dp, paint)
            paint.style = Paint.Style.STROKE; paint.color = 0x88FFFFFF.toInt(); paint.strokeWidth = 2f * dp
            c.drawRoundRect(rect, 8f * dp, 8f * dp, paint)
            label(c, labels[i], rect.centerX(), rect.centerY(), 15f)
        }
    }

    // ===== inventory =====
    private fun drawInventory(c: Canvas) {
        paint.style = Paint.Style.FILL; paint.color = 0xCC000000.toInt()
        c.drawRect(0f, 0f, vw(), vh(), paint)
        label(c, "Tap a block to put it in the selected slot", vw() / 2, vh() * 0.08f, 15f)
        val (cell, x0, y0) = invGrid()
        for ((i, b) in invBlocks().withIndex()) {
            // Position i fills eight columns row by row, the same layout applyInvTap reverses, so
            // the block drawn in a cell is the one a tap there selects.
            val r = RectF(x0 + (i % 8) * cell, y0 + (i / 8) * cell, x0 + (i % 8 + 1) * cell, y0 + (i / 8 + 1) * cell)
            paint.style = Paint.Style.FILL; paint.color = 0x33FFFFFF
            c.drawRect(r, paint)
            val ir = RectF(r); ir.inset(5 * dp, 5 * dp)
            blockIcon(c, b, ir)
            textPaint.textSize = 8f * dp; textPaint.textAlign = Paint.Align.CENTER
            // Names are cut to 11 characters so they fit under the cell at 8dp text.
            c.drawText(Blocks.info[b].name.take(11), r.centerX(), r.bottom - 1 * dp, textPaint)
            textPaint.textAlign = Paint.Align.LEFT
        }
    }
}
