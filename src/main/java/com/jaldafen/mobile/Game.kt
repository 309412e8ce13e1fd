/*
 * Holds the client's whole game state (world, network link, local player, inventory, furnaces,
 * item drops, petals and remote players) and advances it once per frame through update. Each frame
 * first drains the network inbox through pump and handle. Once a welcome has set spawned, it
 * applies the touch look delta, streams chunks, runs player physics, block and player interaction,
 * drop, furnace and petal ticks, sends the player's pose at 20 Hz and smooths remote players.
 * Chunk meshes are built on two daemon threads and handed back through meshOut. Input fields are
 * volatile or @Synchronized on this instance, so a UI thread can write them between frames.
 */
package com.jaldafen.mobile

import android.util.Log
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Random
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** All client-side game state and the per-frame simulation (physics, interaction, net pump). */
class Game(
    val host: String,
    val port: Int,
    val playerName: String,
    /** Local save file for the player state; null disables saving. */
    val saveFile: File? = null,
    startMode: Int = 0, // 0 creative, 1 survival
) {
    // ---- world + net ------------------------------------------------------------------
    val world = World()
    /**
     * Replaced with a fresh client when update reconnects, so read it anew each time rather than
     * caching it.
     */
    @Volatile var net: NetClient = NetClient(host, port)
    /**
     * Only the exact loopback string counts as local; it enables reconnects, bed spawn and
     * creative mode, and disables PVP and the admin message.
     */
    private val isLocal = host == "127.0.0.1"
    /**
     * Two daemon workers, so pending mesh jobs never keep the process alive; stop interrupts them
     * with shutdownNow.
     */
    private val mesher: ExecutorService = Executors.newFixedThreadPool(2) { Thread(it).apply { isDaemon = true } }
    /** meshes built by the mesher threads */
    val meshOut = ConcurrentLinkedQueue<MeshData>()
    /**
     * Mesh jobs submitted but not finished; decremented in a finally block, so a build that throws
     * still frees its slot.
     */
    private val meshInFlight = AtomicInteger(0)

    /**
     * Count of queued place taps from the UI; interact takes them all with getAndSet(0) and
     * handles one placement per tap.
     */
    val placeReq = AtomicInteger(0)
    /**
     * Reset on reconnect so pump sends a hello on the new connection.
     */
    private var helloSent = false
    /**
     * Wall-clock milliseconds of the previous jump tap, compared in tapJump.
     */
    private var lastJumpTap = 0L // double-tap jump to toggle flying

    // ---- local player -------------------------------------------------------------------
    @Volatile var yaw = 0f
    /**
     * Kept within ±1.55 rad by update.
     */
    @Volatile var pitch = 0f
    /**
     * Feet position, the bottom centre of the 0.6-wide collision box used in updatePlayer.
     */
    var x = 0.5f; var y = 80f; var z = 0.5f
    var vx = 0f; var vy = 0f; var vz = 0f
    var onGround = false
    /**
     * Index 0..8 into hotbar in creative or into inv in survival.
     */
    @Volatile var sel = 0
    /**
     * Creative hotbar ids, read by held() and the pose packet when survival is off.
     */
    val hotbar = intArrayOf(1, 2, 3, 4, 9, 7, 10, 12, 16)

    // ---- inventory ----------------------------------------------------------------------
    @Volatile var survival = startMode == 1
    /** 36 slots: 0-8 hotbar, 9-35 main */
    val inv = Array(36) { Slot() }
    /**
     * Stack carried by the pointer in the inventory UI; slotClick merges or swaps with it and
     * closeInventory puts it back.
     */
    val cursor = Slot()
    /**
     * Set by the welcome, by a bed, or from the save; death, falling out of the world and a fresh
     * welcome all return the player here.
     */
    var spawnX = 0.5f; var spawnY = 80f; var spawnZ = 0.5f
    /**
     * A bed position is stored as the block's centre one block up: bx + 0.5, by + 1, bz + 0.5.
     */
    var hasBed = false
    var bedX = 0f; var bedY = 0f; var bedZ = 0f
    @Volatile var openInv = false
    /**
     * Furnace whose UI is open; set by a place tap on a furnace and cleared by closeInventory.
     */
    @Volatile var openFurnace: Furn? = null
    /**
     * Copy-on-write lists, so a render thread can iterate them while update removes entries.
     */
    val petals = CopyOnWriteArrayList<Petal>()
    /** world drops: item pops that fly to the player */
    val drops = CopyOnWriteArrayList<Drop>()
    /**
     * Keyed by furnaceKey; ticked in updateDrops and written by savePlayer.
     */
    val furnaces = HashMap<Long, Furn>()
    @Volatile var swing = 0f // hand swing offset for the renderer
    /**
     * Swing progress 0..1; 1 means idle.
     */
    private var swingPhase = 1f
    /**
     * toastT is the seconds left to show the message; showToast sets it to 2.2.
     */
    @Volatile var toast = ""; @Volatile var toastT = 0f
    /**
     * Sound hook taking name, volume and playback rate.
     */
    var sfx: (String, Float, Float) -> Unit = { n, v, r -> Sfx.play(n, v, r) }
    private val rnd = Random()

    /**
     * loadPlayer may set survival from the save; the remote check runs after it, so a remote
     * server always wins.
     */
    init {
        loadPlayer()
        if (!isLocal) { survival = true } // remote servers always play survival
    }

    /**
     * Smoothstep: 0 at t=0, 1 at t=1, 0.5 at t=0.5, with flat ends.
     */
    private fun smooth(t: Float) = t * t * (3 - 2 * t)
    /**
     * Only restarts when idle, so holding mine does not reset the animation every frame.
     */
    private fun startSwing() { if (swingPhase >= 1f) swingPhase = 0f }
    /** Adds items to the inventory; returns how many did not fit. */
    @Synchronized fun addItem(id: Int, n0: Int): Int {
        // Example with maxStack 64: a slot holds 60 of the id and 10 are added; pass 0 tops it to
        // 64 (n = 6), pass 1 puts 6 in the first empty slot, and 0 is returned.
        var n = n0; val mx = Items.maxStack(id)
        // Pass 0 only tops up existing stacks of the same id; pass 1 fills empty slots and resets
        // their wear.
        for (pass in 0..1) {
            for (s in inv) {
                if (n <= 0) break
                if (pass == 0 && s.n > 0 && s.id == id && s.n < mx) { val a = min(mx - s.n, n); s.id = id; s.n += a; n -= a }
                else if (pass == 1 && s.n == 0) { val a = min(mx, n); s.id = id; s.n = a; n -= a; s.dmg = 0 }
            }
        }
        // Non-zero only when all 36 slots are full or hold other ids.
        return n
    }
    /**
     * Sums the id across every slot, so a recipe can draw from several stacks.
     */
    @Synchronized fun count(id: Int): Int = inv.filter { it.n > 0 && it.id == id }.sumOf { it.n }
    /**
     * Takes from the lowest slots first; a shortfall is not reported, so callers check count
     * first, as canCraft does.
     */
    @Synchronized fun removeItems(id: Int, n0: Int) {
        var n = n0
        for (s in inv) if (s.n > 0 && s.id == id && n > 0) { val a = min(n, s.n); s.n -= a; n -= a; if (s.n == 0) s.clear() }
    }
    /**
     * Each ins entry is [id, amount].
     */
    fun canCraft(r: Recipe) = r.ins.all { count(it[0]) >= it[1] }
    /**
     * Inputs are removed before the output is added, so slots they free can hold the result;
     * anything left over is dropped one block above the player.
     */
    @Synchronized fun craft(r: Recipe) {
        if (!canCraft(r)) return
        for (i in r.ins) removeItems(i[0], i[1])
        val left = addItem(r.out, r.n)
        if (left > 0) dropItem(x, y + 1f, z, r.out, left)
        sfx("craft", 0.8f, 1f)
    }
    /**
     * Launches the item with a random horizontal speed of up to ±1.2 per axis and an upward speed
     * of 2.5..4.0.
     */
    fun dropItem(px: Float, py: Float, pz: Float, id: Int, n: Int) {
        drops.add(Drop(px, py, pz, (rnd.nextFloat() - 0.5f) * 2.4f, rnd.nextFloat() * 1.5f + 2.5f,
            (rnd.nextFloat() - 0.5f) * 2.4f, id, n))
    }
    /**
     * Creative tools never wear; a durability of 0 marks an item without wear.
     */
    @Synchronized fun wearTool() {
        if (!survival) return
        val s = inv[sel]; if (s.n == 0 || Items.durability(s.id) == 0) return
        // With durability 60, the 60th use clears the slot.
        s.dmg++
        if (s.dmg >= Items.durability(s.id)) { s.clear(); showToast("Your tool broke"); sfx("tool_break", 0.8f, 1f) }
    }
    fun showToast(m: String) { toast = m; toastT = 2.2f }
    /** inventory click: merge into or swap with the cursor stack */
    @Synchronized fun slotClick(s: Slot, outputOnly: Boolean = false) {
        // The sound plays even when the click moves nothing.
        sfx("pickup", 0.5f, 1f)
        // Output slots can only be taken from: the whole stack moves, and only if the cursor is
        // empty or holds the same id with room for all of it.
        if (outputOnly) {
            if (s.n > 0 && (cursor.n == 0 || (cursor.id == s.id && cursor.n + s.n <= Items.maxStack(s.id)))) {
                cursor.id = s.id; cursor.n += s.n; cursor.dmg = s.dmg; s.clear()
            }
            return
        }
        // Same id: merge as much as fits. With maxStack 64, slot 50 and cursor 20: a = 14, the
        // slot becomes 64 and the cursor keeps 6.
        if (cursor.n > 0 && s.n > 0 && s.id == cursor.id) {
            val a = min(Items.maxStack(s.id) - s.n, cursor.n)
            s.n += a; cursor.n -= a; if (cursor.n == 0) cursor.clear()
        } else {
            // Any other case swaps, which also covers picking up into an empty cursor and putting
            // down into an empty slot.
            s.swap(cursor)
        }
    }
    /** closing the inventory puts the cursor stack back (or drops what does not fit) */
    @Synchronized fun closeInventory() {
        // What does not fit back into the inventory is dropped rather than lost.
        if (cursor.n > 0) {
            val left = addItem(cursor.id, cursor.n)
            if (left > 0) dropItem(x, 1f + y, z, cursor.id, left)
            cursor.clear()
        }
        // Closing the inventory also closes any open furnace view.
        openFurnace = null
    }
    /** current hand-held item */
    fun held(): Int = if (survival) { if (inv[sel].n > 0) inv[sel].id else 0 } else hotbar[sel]
    @Volatile var flying = false
    @Volatile var sneakHeld = false
    /**
     * Used by eye(); sneaking lowers it to 1.27.
     */
    val eyeHeight get() = if (sneakHeld) 1.27f else 1.62f
    var inWater = false
    var headWater = false
    var sprint = false
    private var stepDist = 0f
    /**
     * Indexed by stepSurface; playStep appends a random 0 or 1 to the name.
     */
    private val STEP = arrayOf("step_grass", "step_stone", "step_wood", "step_snow") // per surface
    private val BRK = arrayOf("break_soft", "break_wood", "break_stone", "break_glass")
    private val PLC = arrayOf("place_soft", "place_wood", "place_stone")
    /** surface class 0 grass / 1 stone / 2 wood / 3 snow for a block id */
    private fun stepSurface(b: Int) = when (b) {
        // Ids not listed fall into class 0.
        5, 11 -> 3; 7, 9, 32, 33 -> 2
        3, 4, 12, 13, 14, 15, 17, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31 -> 1
        else -> 0
    }
    /** break/place sound class: 0 soft / 1 wood / 2 stone / 3 glass */
    private fun breakSurface(b: Int) = when (b) { 10, 16 -> 3; else -> intArrayOf(0, 2, 1, 0)[stepSurface(b)] }
    /**
     * Maps the step class through the table 0→0, 1→2, 2→1, 3→0, so a class 1 block plays BRK[2];
     * ids 10 and 16 go straight to class 3.
     */
    fun playBreak(b: Int) = sfx(BRK[breakSurface(b)], 0.9f, 0.92f + rnd.nextFloat() * 0.16f)
    /**
     * PLC has no glass entry, so class 3 falls back to index 2.
     */
    fun playPlace(b: Int) = sfx(PLC[breakSurface(b).let { if (it == 3) 2 else it }], 0.8f, 0.92f + rnd.nextFloat() * 0.16f)
    /**
     * For example "step_stone1", played very quietly with a rate of 0.95..1.2.
     */
    fun playStep(b: Int) = sfx(STEP[stepSurface(b)] + rnd.nextInt(2), 0.035f, 0.95f + rnd.nextFloat() * 0.25f)

    /**
     * Shown while connecting, joining or loading; cleared once physics starts.
     */
    @Volatile var status = "Connecting to $host:$port ..."
    /**
     * Fraction of a day cycle in 0..1; update advances it over 600 s and sky() turns it into a sun
     * angle.
     */
    var dayTime = 0.3f
    var spawned = false
    var serverName = ""
    /**
     * Keyed by the server's player id; an entry is dropped after 3 s without a PLAYERS update.
     */
    val remotes = HashMap<Int, RemotePlayer>()
    /**
     * Messages with their arrival time in ms; say keeps only the newest 12.
     */
    val chat = CopyOnWriteArrayList<Pair<String, Long>>()
    /**
     * fps is averaged over windows of just over 0.5 s of unclamped frame time.
     */
    var fps = 0f; private var fpsAcc = 0f; private var fpsN = 0
    @Volatile var pingMs = 0
    @Volatile var alwaysDay = false
    /**
     * Request radius in chunks around the player.
     */
    @Volatile var viewDist = 6 // chunks
    /**
     * Last hit of the break ray; null when there is no touchAim or nothing is in reach.
     */
    var target: RayHit? = null
    /**
     * Seconds since the last pose packet.
     */
    private var posSendT = 0f

    /** Look delta accumulated from touch input. */
    private var lookDX = 0f
    /**
     * Look deltas from the UI thread accumulate here until the next frame takes them.
     */
    private var lookDY = 0f
    /**
     * takeLook reads and zeroes under the same lock, so no delta is lost or applied twice.
     */
    @Synchronized fun addLook(dx: Float, dy: Float) { lookDX += dx; lookDY += dy }
    @Synchronized private fun takeLook(): Pair<Float, Float> {
        val r = Pair(lookDX, lookDY); lookDX = 0f; lookDY = 0f; return r
    }
    @Volatile var touchAim: FloatArray? = null      // screen-space aim for the break ray
    @Volatile var placeAim: FloatArray? = null      // screen-space aim for the place ray
    @Volatile var moveX = 0f                        // analog joystick
    @Volatile var moveY = 0f
    @Volatile var breakHeld = false                 // hold-to-mine on touch
    @Volatile var jumpHeld = false
    /**
     * 100 units of finger movement turn the camera by 0.42 rad.
     */
    @Volatile var sensitivity = 0.0042f             // radians per look unit
    @Volatile var breakProgress = 0f
    /**
     * Identifies the block being mined; a different key restarts breakProgress.
     */
    private var breakKey = 0L
    /**
     * The renderer can show breakProgress / breakNeed as mining progress.
     */
    @Volatile var breakNeed = 1f                     // seconds to mine the targeted block
    /**
     * All (dx, dz) pairs with |dx|, |dz| ≤ 24, sorted by squared distance, so streamChunks can
     * walk them nearest first and stop at its radius.
     */
    private val offsets: List<IntArray> by lazy {
        val R = 24
        val l = ArrayList<IntArray>()
        for (dz in -R..R) for (dx in -R..R) l.add(intArrayOf(dx, dz))
        l.sortBy { it[0] * it[0] + it[1] * it[1] }
        l
    }

    /** keys of chunks unloaded by streaming */
    val removedKeys = ConcurrentLinkedQueue<Long>()

    @Volatile var health = 20f
    @Volatile var hurtFlash = 0f

    val glMeshCount: Int get() = 0

    // ---- lifecycle ------------------------------------------------------------------------
    fun start() { net.start() }
    /**
     * Saves before closing the link; shutdownNow interrupts running mesh jobs.
     */
    fun stop() { savePlayer(); net.close(); mesher.shutdownNow() }

    /**
     * Drops the oldest lines until 12 remain.
     */
    fun say(msg: String) { chat.add(Pair(msg, System.currentTimeMillis())); while (chat.size > 12) chat.removeAt(0) }

    // ---- main tick ------------------------------------------------------------------------
    fun eye() = floatArrayOf(x, y + eyeHeight, z)
    /**
     * Unit view vector: yaw 0 and pitch 0 give (0, 0, 1); yaw π/2 gives (1, 0, 0).
     */
    fun look() = floatArrayOf(sin(yaw) * cos(pitch), sin(pitch), cos(yaw) * cos(pitch))

    /**
     * Counted over the game's lifetime, so at most five reconnects happen in total.
     */
    private var reconnects = 0
    private var reconnecting = false
    /**
     * Once set, no reconnect is tried and status holds the reason.
     */
    @Volatile var fatal = false
    private var saveT = 0f

    /**
     * Runs one frame; the order of the steps matters, because the inbox, the spawned flag and the
     * physics gate decide how far the frame gets.
     */
    fun update(dt0: Float) {
        // A long stall is simulated as at most 50 ms so physics does not leap; fps still uses the
        // raw dt0.
        val dt = min(dt0, 0.05f)
        fpsAcc += dt0; fpsN++
        if (fpsAcc > 0.5f) { fps = fpsN / fpsAcc; fpsAcc = 0f; fpsN = 0 }
        // The inbox is drained before the state checks, so a welcome or kick that arrived is
        // handled this frame.
        pump()
        // State 2 is treated as a failed connect.
        if (net.state == 2) { status = "Could not connect: ${net.error}"; fatal = true }
        // State 3 is a dropped link: a local game reconnects with a new client, while anything
        // else, or a sixth drop, ends the game.
        if (net.state == 3 && !fatal) {
            // reconnecting tells the next welcome to keep the current position; helloSent is
            // cleared so pump greets the new connection.
            if (isLocal && reconnects < 5) { reconnects++; reconnecting = true; helloSent = false; net.close(); net = NetClient(host, port); net.start() }
            else { status = net.error.ifEmpty { "Disconnected" }; fatal = true }
        }
        // Nothing below runs until a welcome has been handled.
        if (!spawned) return

        // A full cycle takes 600 s, and subtracting floor wraps 1.0 back to 0; alwaysDay pins it
        // at 0.28.
        if (!alwaysDay) dayTime = (dayTime + dt / 600f).let { it - floor(it) } else dayTime = 0.28f

        // ---- apply the accumulated look delta to the camera ---------------------------------
        run {
            val (dx, dy) = takeLook()
            yaw += sensitivity * dx
            // ±1.55 rad is just short of straight up or down, so the horizontal part of look()
            // never reaches zero.
            pitch = (pitch - sensitivity * dy).coerceIn(-1.55f, 1.55f)
        }

        // Streaming runs before the physics gate so the chunks around spawn get requested while
        // the player waits.
        streamChunks()
        // Until the column under the player has loaded, the frame stops here, so the player cannot
        // fall through air where blocks are missing.
        if (!physicsOn) {
            // wait for the spawn area to exist so we don't fall through missing-chunk air
            if (!world.loadedAt(floor(x).toInt(), floor(z).toInt())) {
                // This return also skips the pose packet and remote smoothing for the frame.
                status = "Loading world... ${world.chunks.size} chunks"; return
            }
            // Set only once; later frames go straight to physics.
            physicsOn = true; status = ""
        }
        // Physics moves the player before interact casts rays from the new eye position.
        updatePlayer(dt)
        interact(dt)
        updateDrops(dt)
        updatePetals(dt)
        // swing animation
        if (swingPhase < 1f) swingPhase = min(1f, swingPhase + dt / 0.4f)
        // One 0.4 s swing: wind back to −0.65 in the first 30%, swing through to +0.85 by 50%,
        // then ease back to 0. At phase 0.4: −0.65 + smooth(0.5)·1.5 = 0.1.
        swing = when {
            swingPhase >= 1f -> 0f
            swingPhase < 0.3f -> smooth(swingPhase / 0.3f) * -0.65f
            swingPhase < 0.5f -> -0.65f + smooth((swingPhase - 0.3f) / 0.2f) * 1.5f
            else -> (1f - smooth((swingPhase - 0.5f) / 0.5f)) * 0.85f
        }

        toastT = max(0f, toastT - dt)
        // Autosave every 15 s of simulated time.
        saveT += dt; if (saveT > 15f) { saveT = 0f; savePlayer() }
        // send own state at 20 Hz
        posSendT += dt
        // Only sent while connected; resetting to 0 rather than subtracting drops any overshoot.
        if (posSendT >= 0.05f && net.state == 1) {
            posSendT = 0f
            // Layout: x, y, z, yaw, pitch as f32, then the flag byte, then the held id as u16.
            val w = Wr()
            w.f32(x); w.f32(y); w.f32(z); w.f32(yaw); w.f32(pitch)
            // Flag bits: 1 flying, 2 sneaking, 4 mid-swing. handle() reads bits 2 and 4
            // of M.PLAYERS back for remote players.
            w.u8((if (flying) 1 else 0) or (if (sneakHeld) 2 else 0) or (if (swingPhase < 1f) 4 else 0))
            // Same value that held() returns.
            w.u16(if (survival) { if (inv[sel].n > 0) inv[sel].id else 0 } else hotbar[sel])
            net.send(M.POS, w)
        }

        // remote players: smooth + walk animation + expire left ones
        val it = remotes.values.iterator()
        // Iterating with an explicit iterator allows removing expired players in place.
        while (it.hasNext()) {
            val r = it.next(); r.seen += dt
            if (r.seen > 3f) { it.remove(); continue }
            // While a remote keeps its swing bit set, the animation restarts each time it
            // finishes.
            if (r.wasSwing && r.swingT >= 1f) r.swingT = 0f
            if (r.swingT < 1f) r.swingT = min(1f, r.swingT + dt / 0.4f)
            // Fraction of the gap closed this frame: at 60 fps k ≈ 0.23; at dt 0.05 it reaches
            // 0.7.
            val k = min(1f, 14f * dt)
            val px = r.x; val pz = r.z
            r.x += (r.tx - r.x) * k; r.y += (r.ty - r.y) * k; r.z += (r.tz - r.z) * k
            var dyaw = r.tyaw - r.yaw
            // Wraps the yaw difference into [−π, π] so the turn takes the short way: a target of
            // 350° seen from 10° becomes −20°, not +340°.
            while (dyaw > PI) dyaw -= (PI * 2).toFloat(); while (dyaw < -PI) dyaw += (PI * 2).toFloat()
            r.yaw += dyaw * k
            r.pitch += (r.tpitch - r.pitch) * k
            // Speed is measured from the smoothed motion, capped at 8 and low-passed by 0.2; walk
            // accumulates phase for the leg animation.
            val sp = hypot(r.x - px, r.z - pz) / max(dt, 1e-4f)
            r.speed += (min(sp, 8f) - r.speed) * 0.2f
            r.walk += sp * dt * 2.2f
        }
        // Published for display.
        chunkCount = world.chunks.size
    }

    /** item drops: gravity, float to the player, get sucked in; also ticks the furnaces */
    private fun updateDrops(dt: Float) {
        // The iterator of a copy-on-write list is a snapshot, so drops.remove inside the loop is
        // allowed.
        val it = drops.iterator()
        while (it.hasNext()) {
            val d = it.next()
            d.age += dt
            // physics (block below)
            d.vy -= 18f * dt
            // Gravity is 18 per s²; the whole step is tried first and then tested.
            var nx = d.x + d.vx * dt; var ny = d.y + d.vy * dt; var nz = d.z + d.vz * dt
            // A solid cell 0.15 below the new position cancels the whole move, not just the
            // vertical part, and halves horizontal speed, so drops settle and stop.
            if (world.solidAt(floor(nx).toInt(), floor(ny - 0.15f).toInt(), floor(nz).toInt())) {
                d.vx *= 0.5f; d.vz *= 0.5f; d.vy = 0f; nx = d.x; ny = d.y; nz = d.z
            }
            d.x = nx; d.y = ny; d.z = nz
            // magnet
            if (survival && d.age > 0.6f) {
                // Only in survival, and only for drops older than 0.6 s; the pull aims at 0.6
                // above the player's feet.
                val dx = x - d.x; val dy = y + 0.6f - d.y; val dz = z - d.z
                val dist = sqrt(dx * dx + dy * dy + dz * dz)
                // Inside 2.2 blocks the drop gains 30 per s² toward the player; the lower bound
                // avoids dividing by a near-zero distance.
                if (dist < 2.2f && dist > 0.01f) {
                    d.vx += dx / dist * 30f * dt; d.vy += dy / dist * 30f * dt; d.vz += dz / dist * 30f * dt
                }
                // Within 1.1 blocks it is picked up; what does not fit stays in the drop, and the
                // sound plays only if something was taken.
                if (dist < 1.1f) {
                    val left = addItem(d.id, d.n)
                    if (left < d.n) sfx("pickup", 0.5f, 1f + rnd.nextFloat() * 0.4f)
                    d.n = left
                }
            }
            // Emptied drops and drops older than 300 s disappear.
            if (d.n <= 0 || d.age > 300f) drops.remove(d)
        }
        // furnaces
        for (f in furnaces.values) {
            // Smelt result for the input, or 0 when the input is empty or has no recipe.
            val out = if (f.inS.n > 0) Items.smelt[f.inS.id] ?: 0 else 0
            // Smelting also needs room in the output: it must be empty, or hold the same id below
            // maxStack.
            val canSmelt = out != 0 && (f.out.n == 0 || (f.out.id == out && f.out.n < Items.maxStack(out)))
            if (f.burn > 0) f.burn -= dt
            val fv = if (f.fuel.n > 0) Items.fuel[f.fuel.id] ?: 0f else 0f
            // One fuel item is burned only when the flame has run out and something can be
            // smelted; a lit furnace keeps burning down even when nothing is smeltable.
            if (canSmelt && f.burn <= 0f && fv > 0f) { f.burnMax = fv; f.burn = fv; f.fuel.n--; if (f.fuel.n == 0) f.fuel.clear() }
            // Progress advances only while lit with a smeltable input; when the fuel runs out it
            // pauses, and when the input stops being smeltable it resets.
            if (canSmelt && f.burn > 0f) {
                f.prog += dt
                if (f.prog >= Items.smeltSeconds) {
                    f.prog = 0f; f.inS.n--; if (f.inS.n == 0) f.inS.clear()
                    // Each finished item turns one input into one output.
                    f.out.id = out; f.out.n += 1
                }
            } else if (!canSmelt) f.prog = 0f
        }
    }

    /** petals: gentle fall, wind drift and despawn */
    private fun updatePetals(dt: Float) {
        val it = petals.iterator()
        while (it.hasNext()) {
            val p = it.next()
            p.age += dt
            // Each petal sways on its own phase ph while falling at vy.
            p.x += sin(p.age * 1.7f + p.ph) * 0.35f * dt
            p.z += cos(p.age * 1.3f + p.ph) * 0.3f * dt
            p.y += p.vy * dt
            // A petal is removed when it touches a solid block or after 14 s.
            if (world.solidAt(floor(p.x).toInt(), floor(p.y - 0.05f).toInt(), floor(p.z).toInt()) || p.age > 14f)
                petals.remove(p)
        }
        // spawn new: pick a leaf block with air below near the player
        petalT += dt
        // At most one spawn attempt every 0.2 s, and none once more than 40 petals exist.
        if (petalT < 0.2f || petals.size > 40) return
        petalT = 0f
        val px = floor(x).toInt(); val pz = floor(z).toInt()
        // Random column within ±14 blocks of the player.
        val bx = px + rnd.nextInt(29) - 14; val bz = pz + rnd.nextInt(29) - 14
        var yy = floor(y).toInt() + 14
        // The scan runs from 14 blocks above the player down to 9 below, looking for a leaf block
        // with air beneath it.
        while (yy > floor(y).toInt() - 10) {
            // The scan stops at the first leaf block over air; only 35% of finds spawn a petal, so
            // trees release petals sparsely.
            val b = world.block(bx, yy, bz)
            if (b == B_LEAVES && world.block(bx, yy - 1, bz) == B_AIR) {
                // ph is a random phase in 0..2π for the sway in the loop above.
                if (rnd.nextFloat() < 0.35f) petals.add(Petal(bx + rnd.nextFloat(), yy - 0.05f, bz + rnd.nextFloat(), rnd.nextFloat() * 6.28f))
                return
            }
            yy--
        }
    }
    /**
     * Time since the last spawn attempt.
     */
    private var petalT = 0f

    // ---- networking -------------------------------------------------------------------------
    private fun pump() {
        // Hello goes once per connection, as soon as it reports state 1.
        if (net.state == 1 && !helloSent) {
            helloSent = true
            val w = Wr()
            w.i32(4); w.str(playerName)
            w.u8(1); w.u16(3)
            net.send(M.HELLO, w)
            // During a reconnect the status line is left alone.
            if (!reconnecting) { status = "Joining ..." }
            // Sent only to remote servers, and only when a stored value exists.
            if (!isLocal && Store.adminCookies.isNotEmpty()) {
                val a = Wr(); a.str(Store.adminCookies); net.send(M.ADMIN, a)
            }
        }
        // At most 200 messages per frame, so a burst of chunk data is spread over several frames.
        var n = 0
        while (n < 200) {
            val m = net.inbox.poll() ?: break
            handle(m); n++
        }
    }

    /**
     * Our own id, taken from the welcome.
     */
    var myId = 0

    /**
     * Each case reads fields in the exact order the sender wrote them; reading one too many or too
     * few would misread the rest of the message.
     */
    private fun handle(m: Msg) {
        val r = m.rd
        when (m.type) {
            M.WELCOME -> {
                // These i32 fields are read only to advance the reader.
                r.i32()
                myId = r.u16(); r.i32()
                val mapName = r.str()
                dayTime = r.f32()
                serverName = r.str()
                spawnX = r.f32(); spawnY = r.f32(); spawnZ = r.f32()
                yaw = r.f32(); pitch = r.f32()
                // A bed only replaces the server spawn on a local game.
                if (hasBed && isLocal) { spawnX = bedX; spawnY = bedY; spawnZ = bedZ }
                val rc = reconnecting
                // After a reconnect the player stays where they were.
                if (!rc) { x = spawnX; y = spawnY; z = spawnZ }
                reconnecting = false
                // onSpawn runs once and is then cleared.
                spawned = true; onSpawn?.invoke(); onSpawn = null
                if (!rc) status = "Loading world ..."
                else status = ""
                if (!rc) {
                    say("Joined $serverName" + if (mapName.isNotEmpty()) " (map: $mapName)" else "")
                }
            }
            // Server block changes are applied straight to the world and not sent back.
            M.BLOCK -> { // block change
                val bx = r.i32(); val by = r.i32(); val bz = r.i32(); val b = r.u8()
                world.set(bx, by, bz, b)
            }
            M.PLAYERS -> { // remote player states
                // Player count is a single byte, so one message carries at most 255 entries.
                val n = r.u8()
                for (i in 0 until n) {
                    val id = r.u16(); val nm = r.str()
                    val px = r.f32(); val py = r.f32(); val pz = r.f32(); val yw = r.f32(); val pt = r.f32()
                    val fl = r.u8(); val hd = r.u16()
                    // A new remote starts at its reported pose, so it does not glide in from the
                    // origin; later messages only set targets.
                    val p = remotes.getOrPut(id) { RemotePlayer(id).also { it.x = px; it.y = py; it.z = pz; it.yaw = yw } }
                    p.sneaking = (fl and 2) != 0; p.held = hd
                    val sw = (fl and 4) != 0
                    // A swing restarts only on the rising edge of the swing bit.
                    if (sw && !p.wasSwing) p.swingT = 0f // new swing detected
                    p.wasSwing = sw
                    p.name = nm; p.tx = px; p.ty = py; p.tz = pz; p.tyaw = yw; p.tpitch = pt; p.seen = 0f
                }
            }
            M.LEAVE -> remotes.remove(r.u16()) // player left
            M.CHAT -> say(r.str())
            // Ignored while alwaysDay is on.
            M.TIME -> { val t = r.f32(); if (!alwaysDay) dayTime = t }
            // fatal keeps update from treating the closed link as a drop to reconnect from.
            M.KICK -> { status = r.str(); fatal = true; net.close() }
            // Chunks may arrive in several parts; these are collected per key in arrival order and
            // joined when part + 1 reaches parts.
            M.CHUNK -> { // chunk part
                val cx = r.i32(); val cz = r.i32(); val part = r.u8(); val parts = r.u8(); val top = r.u16()
                // Everything after the header is this part's payload.
                val data = r.b.copyOfRange(r.p, r.b.size)
                val key = world.key(cx, cz)
                val list = partial.getOrPut(key) { ArrayList() }
                list.add(data)
                if (part + 1 >= parts) {
                    // Clearing the request frees one of the eight outstanding slots in
                    // streamChunks.
                    partial.remove(key); requested.remove(key)
                    val all = ByteArray(list.sumOf { it.size })
                    var o = 0; for (a in list) { System.arraycopy(a, 0, all, o, a.size); o += a.size }
                    val c = Chunk.decode(cx, cz, top, all)
                    // Marking the 3×3 block dirty lets neighbours that waited for this chunk get
                    // meshed, since streamChunks only meshes a chunk whose four neighbours exist.
                    world.chunks[key] = c
                    // mark neighbours dirty
                    for (dz in -1..1) for (dx in -1..1) world.chunk(cx + dx, cz + dz)?.let { it.dirty = true }
                }
            }
            // Velocity is zeroed so the player does not keep moving after the jump.
            M.TELEPORT -> { x = r.f32(); y = r.f32(); z = r.f32(); vx = 0f; vy = 0f; vz = 0f }
            // Knockback is six times the sent direction, plus a fixed upward 4.
            M.DAMAGE -> { val dmg = r.f32(); val kx = r.f32(); val kz = r.f32(); hurt(dmg) // hurt + knockback
                vx += kx * 6f; vz += kz * 6f; vy = 4f; onGround = false }
        }
    }

    /**
     * Called once when the first welcome is handled.
     */
    var onSpawn: (() -> Unit)? = null
    /**
     * Set once the chunk under the player exists.
     */
    var physicsOn = false

    // ---- chunk streaming ----------------------------------------------------------------------
    @Volatile var chunkCount = 0
    /**
     * Entries older than 15 s are dropped in streamChunks, so a lost reply gets requested again.
     */
    private val requested = HashMap<Long, Long>() // key -> request time ms
    /**
     * Parts received so far for chunks not yet complete.
     */
    private val partial = HashMap<Long, ArrayList<ByteArray>>()

    fun sendChat(text: String) {
        // Blank messages are never sent.
        if (text.isBlank()) return
        val w = Wr(); w.str(text); net.send(M.CHAT, w)
    }

    private fun streamChunks() {
        // floorDiv rounds toward negative infinity, so block −1 falls in chunk −1, not 0.
        val pcx = Math.floorDiv(floor(x).toInt(), CW)
        val pcz = Math.floorDiv(floor(z).toInt(), CW)
        val R = viewDist
        val now = System.currentTimeMillis()
        requested.entries.removeIf { now - it.value > 15000 }
        // request missing chunks nearest first (limit outstanding)
        if (requested.size < 8 && net.state == 1) {
            // Walks offsets nearest first and stops once eight requests are outstanding.
            for (o in offsets) {
                // Circle of radius R + 1: with R = 6, offsets up to a squared distance of 49 are
                // requested.
                if (o[0] * o[0] + o[1] * o[1] > (R + 1) * (R + 1)) break
                val cx = o[0] + pcx; val cz = o[1] + pcz
                val key = world.key(cx, cz)
                if (!world.chunks.containsKey(key) && !requested.containsKey(key)) {
                    requested[key] = now
                    val w = Wr(); w.i32(cx); w.i32(cz); net.send(M.CHUNKREQ, w)
                    if (requested.size >= 8) break
                }
            }
        }
        // unload far
        val rm = ArrayList<Long>()
        // Unloading uses a square of R + 3, wider than the request circle, so chunks near the edge
        // are not dropped and refetched as the player moves back and forth; with R = 6 a chunk
        // goes once it is more than 9 away on either axis.
        for (c in world.chunks.values) if (abs(c.cx - pcx) > R + 3 || abs(c.cz - pcz) > R + 3) rm.add(world.key(c.cx, c.cz))
        // Unloaded keys are queued in removedKeys for the consumer to drain.
        for (k in rm) { world.chunks.remove(k); removedKeys.add(k) }
        // build up to 3 meshes in flight, nearest first
        if (meshInFlight.get() < 3) {
            // At most three builds at once; the nearest dirty chunk within R² + 1 whose four
            // neighbours exist goes first.
            var best: Chunk? = null; var bd = Int.MAX_VALUE
            for (c in world.chunks.values) if (c.dirty && !c.meshing) {
                val d = (c.cx - pcx) * (c.cx - pcx) + (c.cz - pcz) * (c.cz - pcz)
                if (d <= R * R + 1 && d < bd && world.chunk(c.cx + 1, c.cz) != null && world.chunk(c.cx - 1, c.cz) != null
                    && world.chunk(c.cx, c.cz + 1) != null && world.chunk(c.cx, c.cz - 1) != null) { bd = d; best = c }
            }
            // dirty is cleared and version bumped before submitting, so an edit during the build
            // marks the chunk dirty again and an older mesh carries a lower ver.
            best?.let { c ->
                c.meshing = true; c.dirty = false; c.version++
                val ver = c.version
                meshInFlight.incrementAndGet()
                mesher.execute {
                    try {
                        // A null result adds nothing to meshOut.
                        val m = Mesher.build(world, c)
                        if (m != null) meshOut.add(MeshData(m.cx, m.cz, ver, m.ov, m.oi, m.wv, m.wi, m.minY, m.maxY))
                    } catch (t: Throwable) { Log.e("Yaocraft", "mesh failed", t) }
                    finally { c.meshing = false; meshInFlight.decrementAndGet() }
                }
            }
        }
    }

    // ---- physics ---------------------------------------------------------------------------------
    private fun collides(cx: Float, cy: Float, cz: Float, hw: Float, h: Float): Boolean {
        // The box spans cx ± hw and cz ± hw across, and cy to cy + h up; any solid cell it
        // overlaps counts as a collision.
        val x0 = floor(cx - hw).toInt(); val x1 = floor(cx + hw).toInt()
        val y0 = floor(cy).toInt(); val y1 = floor(cy + h).toInt()
        val z0 = floor(cz - hw).toInt(); val z1 = floor(cz + hw).toInt()
        for (yy in y0..y1) for (zz in z0..z1) for (xx in x0..x1) if (world.solidAt(xx, yy, zz)) return true
        return false
    }
    /** Move along one axis resolving collisions. Returns true if hit. */
    private fun moveAxis(axis: Int, d: Float, hw: Float, h: Float): Boolean {
        // Axis 0 is x, 1 is y, 2 is z.
        if (d == 0f) return false
        val p = floatArrayOf(x, y, z); p[axis] += d
        // A move that does not collide is applied as is.
        if (!collides(p[0], p[1], p[2], hw, h)) { x = p[0]; y = p[1]; z = p[2]; return false }
        // binary search the largest free fraction
        var lo = 0f; var hi = 1f
        // Twelve halvings find the contact point to within d / 4096 of the move.
        for (i in 0 until 12) {
            val m = 0.5f * (lo + hi)
            val t = floatArrayOf(x, y, z); t[axis] += d * m
            if (collides(t[0], t[1], t[2], hw, h)) hi = m else lo = m
        }
        // The player moves to the largest fraction known to be free; true tells the caller to zero
        // that velocity.
        val t = floatArrayOf(x, y, z); t[axis] += d * lo
        x = t[0]; y = t[1]; z = t[2]
        return true
    }

    /** jump tap: double-tap toggles creative flight */
    fun tapJump() {
        // Two taps within 300 ms toggle flight, in creative only.
        val now = System.currentTimeMillis()
        if (!survival && now - lastJumpTap < 300) { flying = !flying; vy = 0f }
        lastJumpTap = now
    }

    /** Advance physics. */
    private fun updatePlayer(dt: Float) {
        // Survival cancels any flight left over from creative.
        if (survival && flying) { flying = false; vy = 0f }
        val hw = 0.3f
        val h = if (sneakHeld && !flying) 1.5f else 1.8f
        // wish direction: joystick/screen-derived, clamped so pushing past max doesn't exceed speed
        val mx = moveX; val mz = moveY
        // Joystick length is capped at 1; sprint needs forward input above 0.7 and a near-full
        // push.
        val mag = min(1f, hypot(mx, mz))
        // sprint when pushing forward hard and not sneaking
        sprint = mz > 0.7f && mag > 0.92f && !sneakHeld
        val ex = floor(x).toInt(); val ez = floor(z).toInt()
        // Water is sampled at 0.4 above the feet for swimming, and at 1.62 for the head.
        inWater = world.block(ex, floor(y + 0.4f).toInt(), ez) == B_WATER
        // Swimming is checked 0.4 above the feet and headWater at eye height.
        headWater = world.block(ex, floor(y + 1.62f).toInt(), ez) == B_WATER
        // Speeds in blocks per second: flying 11 or 20 when sprinting, sneaking 1.6, sprinting 6,
        // walking 4.3.
        val speed = if (flying) (if (sprint) 20f else 11f) else if (sneakHeld) 1.6f else if (sprint) 6.0f else 4.3f
        var d = 1.0f
        // Water cuts horizontal target speed to 60%.
        if (inWater && !flying) d *= 0.6f
        // Forward and right vectors on the ground plane; at yaw 0 forward is +z and right is +x.
        val fx = sin(yaw); val fz = cos(yaw)
        val rx = cos(yaw); val rz = -sin(yaw)
        var wx = fx * mz + rx * mx
        var wz = fz * mz + rz * mx
        val l = hypot(wx, wz)
        // Normalised, then scaled by joystick length: half forward at walking speed gives 0.5 ·
        // 4.3 = 2.15.
        if (l > 0.001f) { wx = wx / l * speed * mag; wz = wz / l * speed * mag } else { wx = 0f; wz = 0f }

        val gravity = 30f; val jumpV = 8.6f
        // High ground acceleration for quick turns, low in the air for limited air control.
        val accel = if (flying) 30f else if (onGround) 60f else 14f
        vx = approach(vx, wx * d, accel * dt)
        vz = approach(vz, wz * d, accel * dt)
        if (flying) {
            // vertical "fly": jump rises, sneak descends
            val ty = (if (jumpHeld) 1f else 0f) - (if (sneakHeld) 1f else 0f)
            // Jump rises and sneak descends at 9, or 14 when sprinting.
            vy = approach(vy, (if (sprint) 14f else 9f) * ty, 40f * dt)
        } else if (inWater) {
            // swim: sink slowly, jump rises; damped floating
            vy -= gravity * 0.3f * dt
            // Sinking is capped at 3 per second, jump swims up toward 3.8, and 2 per second of
            // damping makes floating settle.
            vy = max(vy, -3f)
            if (jumpHeld) vy = approach(vy, 3.8f, 30f * dt)
            vy *= 1f - 2f * dt
        } else {
            // Falling speed is capped at 55.
            vy = (vy - gravity * dt).let { max(it, -55f) }
            // Jumping uses onGround from the previous frame.
            if (jumpHeld && onGround) { vy = jumpV; onGround = false }
        }

        // sub-steps for stability at high speed
        val steps = max(1, ceil(max(abs(vx), max(abs(vy), abs(vz))) * dt / 0.4f).toInt())
        // Sub-steps keep each move at most 0.4 blocks per axis: falling at 55 with dt 0.05 gives
        // 2.75 / 0.4 → 7 steps.
        val sd = dt / steps
        var ground = false
        for (s in 0 until steps) {
            // Vertical moves first; hitting something while falling is what sets ground.
            if (moveAxis(1, vy * sd, hw, h)) { if (vy < 0) ground = true; vy = 0f }
            // sneak edge guard: don't step off a ledge while sneaking
            val sx = x; val sz = z
            // guard uses last frame's onGround.
            val guard = sneakHeld && onGround && !flying
            if (moveAxis(0, vx * sd, hw, h)) vx = 0f
            // Checks for support in a 0.58-tall box just below the feet; if the move left none, it
            // is undone, so sneaking cannot walk off an edge.
            if (guard && !collides(x, y - 0.6f, z, hw, 0.58f)) { x = sx; vx = 0f }
            if (moveAxis(2, vz * sd, hw, h)) vz = 0f
            if (guard && !collides(x, y - 0.6f, z, hw, 0.58f)) { z = sz; vz = 0f }
        }
        // Step sounds only while walking on the ground without sneaking.
        if (onGround && !flying && !sneakHeld) {
            stepDist += hypot(vx, vz) * dt
            // One step every 1.2 blocks, or 1.45 when sprinting; the sound comes from the block
            // 0.2 below the feet.
            if (stepDist > if (sprint) 1.45f else 1.2f) { stepDist = 0f; playStep(world.block(floor(x).toInt(), floor(y - 0.2f).toInt(), floor(z).toInt())) }
        }
        // onGround is only true if a downward hit happened this frame.
        onGround = ground
        // respawn if fallen out of world
        if (y < -20f) { x = spawnX; y = spawnY + 20; z = spawnZ; vy = 0f }
    }

    /**
     * Moves c toward t by at most d without overshoot: c 0, t 4.3, d 3 gives 3.
     */
    private fun approach(c: Float, t: Float, d: Float): Float = if (c < t) min(c + d, t) else max(c - d, t)

    // ---- raycast (DDA) ---------------------------------------------------------------------------
    fun raycast(o: FloatArray, d: FloatArray, maxD: Float): RayHit? {
        // Grid walk (DDA) that visits each cell the ray crosses, in order.
        var x = floor(o[0]).toInt(); var y = floor(o[1]).toInt(); var z = floor(o[2]).toInt()
        val sx = if (d[0] > 0) 1 else -1; val sy = if (d[1] > 0) 1 else -1; val sz = if (d[2] > 0) 1 else -1
        // tdx is the ray distance to cross one cell in x; 1e30 for a zero component means that
        // axis is never stepped.
        val tdx = if (d[0] != 0f) abs(1f / d[0]) else 1e30f
        val tdy = if (d[1] != 0f) abs(1f / d[1]) else 1e30f
        val tdz = if (d[2] != 0f) abs(1f / d[2]) else 1e30f
        // Distance to the first x boundary: origin x 2.25 and direction x 0.5 give tdx 2 and tmx
        // (3 − 2.25)·2 = 1.5.
        var tmx = if (d[0] != 0f) (if (d[0] > 0) x + 1 - o[0] else o[0] - x) * tdx else 1e30f
        var tmy = if (d[1] != 0f) (if (d[1] > 0) y + 1 - o[1] else o[1] - y) * tdy else 1e30f
        var tmz = if (d[2] != 0f) (if (d[2] > 0) z + 1 - o[2] else o[2] - z) * tdz else 1e30f
        // The normal is the face the ray entered, opposite to the step; it stays zero if the start
        // cell is the hit.
        var nx = 0; var ny = 0; var nz = 0; var t = 0f
        // At most 40 cells are visited.
        for (i in 0 until 40) {
            // t is measured in lengths of d; aimDir returns unit vectors, so for its callers t is
            // in blocks.
            if (t > maxD) return null
            val b = world.block(x, y, z)
            // air and water are passed through
            if (b > 0 && b != B_WATER) return RayHit(x, y, z, nx, ny, nz, t)
            // Negative ids end the ray with no hit.
            if (b < 0) return null // negative id: stop (don't break/place blind)
            // On a tie, y is stepped before x and z before y.
            if (tmx < tmy && tmx < tmz) { x += sx; t = tmx; tmx += tdx; nx = -sx; ny = 0; nz = 0 }
            else if (tmy < tmz) { y += sy; t = tmy; tmy += tdy; nx = 0; ny = -sy; nz = 0 }
            else { z += sz; t = tmz; tmz += tdz; nx = 0; ny = 0; nz = -sz }
        }
        return null
    }

    /**
     * The change is sent to the server only when world.set reports success.
     */
    fun setBlockLocal(bx: Int, by: Int, bz: Int, b: Int) {
        if (world.set(bx, by, bz, b)) {
            val w = Wr(); w.i32(bx); w.i32(by); w.i32(bz); w.u8(b)
            net.send(M.BLOCK, w)
        }
    }

    /**
     * Aim direction derived from the camera with screen-space offsets (a[0], a[1]);
     * a[2] scales the horizontal offset.
     */
    private fun aimDir(a: FloatArray): FloatArray {
        // r is the horizontal right vector (f.z, 0, −f.x) and u is up, computed as f × r.
        val f = look()
        val rx = f[2]; val rz = -f[0]
        var rl = hypot(rx, rz)
        // Guards the normalisation when f has almost no horizontal part.
        if (rl < 1e-6f) rl = 1f
        val r = floatArrayOf(rx / rl, 0f, rz / rl)
        val u = floatArrayOf(f[1] * r[2] - f[2] * r[1], f[2] * r[0] - f[0] * r[2], f[0] * r[1] - f[1] * r[0])
        // An offset of 1 tilts the ray by 36° from the centre; a[2] scales only the horizontal
        // offset.
        val th = tan(Math.toRadians(36.0)).toFloat()
        val d = FloatArray(3)
        for (i in 0..2) d[i] = f[i] + r[i] * a[0] * th * a[2] + u[i] * a[1] * th
        val l = sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2])
        // Normalised so raycast distances are in blocks.
        return floatArrayOf(d[0] / l, d[1] / l, d[2] / l)
    }

    /** damage in survival; on death respawn at the spawn point */
    fun hurt(d: Float) {
        // Ignored in creative and while already dead.
        if (!survival || health <= 0f) return
        health -= d; hurtFlash = 0.4f; sfx("hurt", 0.8f, 1f)
        // Death refills health and moves the player to spawn at rest.
        if (health <= 0f) { health = 20f; x = spawnX; y = spawnY; z = spawnZ; vx = 0f; vy = 0f; vz = 0f; showToast("You died - back at the spawn point") }
    }

    /** intersect a ray with remote-player AABBs; return the closest player hit */
    private fun playerOnRay(o: FloatArray, d: FloatArray, blockT: Float): RemotePlayer? {
        // Slab test against each remote's 0.6 × 1.8 box; reach is 4 blocks.
        var best: RemotePlayer? = null; var bt = 4.0f
        for (r in remotes.values) {
            val mn = floatArrayOf(r.x - 0.3f, r.y, r.z - 0.3f)
            val mx = floatArrayOf(r.x + 0.3f, r.y + 1.8f, r.z + 0.3f)
            var t0 = 0f; var t1 = bt
            var ok = true
            for (ax in 0..2) {
                // A ray parallel to an axis hits only if its origin lies between that axis's
                // slabs.
                if (abs(d[ax]) < 1e-6f) { if (o[ax] < mn[ax] || o[ax] > mx[ax]) ok = false }
                else {
                    var ta = (mn[ax] - o[ax]) / d[ax]; var tb = (mx[ax] - o[ax]) / d[ax]
                    if (ta > tb) { val s = ta; ta = tb; tb = s }
                    t0 = max(t0, ta); t1 = min(t1, tb)
                    if (t0 > t1) ok = false
                }
            }
            // A player counts only if closer than the current best and than the first block in the
            // way.
            if (ok && t0 < bt && t0 < blockT) { bt = t0; best = r }
        }
        return best
    }
    private var hitCd = 0f
    private fun hitPlayer(r: RemotePlayer) {
        // One hit per 0.45 s.
        if (hitCd > 0f) return; hitCd = 0.45f
        val tool = if (survival && inv[sel].n > 0) inv[sel].id else 0
        // Only swords use their own damage; anything else, bare hand included, does 3.
        val dmg = if (Items.kind(tool) == TK_SWORD) Items.damage(tool) else 3f // fist ~ bare hand strength
        if (tool != 0) wearTool()
        // Damage goes as a whole number in one byte, so fractions are cut off.
        val w = Wr(); w.u16(r.id); w.u8(dmg.toInt()); net.send(M.HIT, w)
        startSwing(); sfx("hit_mob", 0.8f, 1f)
    }

    // ---- "bed": sleep to set spawn + skip night -----------------------------------------------
    fun sleepIn(bx: Int, by: Int, bz: Int) {
        // Any bed the player uses becomes the spawn, even by day.
        hasBed = true
        bedX = bx + 0.5f; bedY = by + 1f; bedZ = bz + 0.5f
        spawnX = bedX; spawnY = bedY; spawnZ = bedZ
        // dayTime 0.25 puts sin at 1 (noon); sleeping skips to 0.02 only when sin is below 0.15.
        val ang = dayTime * 2f * PI.toFloat()
        if (sin(ang) < 0.15f) { dayTime = 0.02f; showToast("You slept through the night - spawn point set") }
        else showToast("Spawn point set (you can only sleep at night)")
        sfx("sleep", 0.8f, 1f)
        // Saved at once so the new spawn survives a crash.
        savePlayer()
    }

    /** furnace key packed for map lookups */
    fun furnaceKey(x: Int, y: Int, z: Int): Long = (x.toLong() and 0x3FFFFF) or ((y.toLong() and 0xFFF) shl 22) or ((z.toLong() and 0x3FFFFF) shl 34)

    // ---- persistence (survival inventory/state in the local save) -----------------------------
    @Synchronized fun savePlayer() {
        // Without a save file nothing is written.
        val f = saveFile ?: return
        try {
            val sb = StringBuilder()
            // One key=value per line, as loadPlayer reads it back.
            sb.append("mode=").append(if (survival) 1 else 0).append('\n')
            sb.append("sel=").append(sel).append('\n')
            // Each of the 36 slots as id:n:dmg, comma separated.
            sb.append("inv=").append(inv.joinToString(",") { "${it.id}:${it.n}:${it.dmg}" }).append('\n')
            if (hasBed) sb.append("bed=$bedX,$bedY,$bedZ\n")
            // Furnace slots keep only id and count; timers are saved as they stand.
            for (fu in furnaces.values) sb.append("furn=${fu.x},${fu.y},${fu.z}|${fu.inS.id}:${fu.inS.n}|${fu.fuel.id}:${fu.fuel.n}|${fu.out.id}:${fu.out.n}|${fu.burn}|${fu.burnMax}|${fu.prog}\n")
            // Rewrites the whole file each time.
            f.writeText(sb.toString())
        } catch (e: Exception) { Log.e("Yaocraft", "save player", e) }
    }
    /**
     * Unknown keys are ignored; an exception stops at that line but keeps what was loaded before
     * it.
     */
    private fun loadPlayer() {
        val f = saveFile ?: return
        if (!f.exists()) return
        try {
            for (line in f.readLines()) {
                // Lines without a key before '=' are skipped.
                val i = line.indexOf('='); if (i <= 0) continue
                val k = line.substring(0, i); val v = line.substring(i + 1)
                // The first '=' splits each line, so only the key may not contain one.
                when (k) {
                    "mode" -> survival = v.trim() == "1"
                    "sel" -> sel = v.trim().toIntOrNull()?.coerceIn(0, 8) ?: 0
                    "inv" -> v.split(",").forEachIndexed { idx, e -> val p = e.split(":"); if (idx < 36 && p.size >= 2) { inv[idx].id = p[0].toInt(); inv[idx].n = p[1].toInt(); inv[idx].dmg = p.getOrNull(2)?.toInt() ?: 0 } }
                    "bed" -> { val c = v.split(","); hasBed = true; bedX = c[0].toFloat(); bedY = c[1].toFloat(); bedZ = c[2].toFloat() }
                    "furn" -> {
                        // Fields split by '|': position, input, fuel, output, then burn, burnMax
                        // and prog.
                        val p = v.split("|"); val c = p[0].split(","); val fu = Furn(c[0].toInt(), c[1].toInt(), c[2].toInt())
                        // Reads id:n into a slot.
                        fun ld(t: String, s: Slot) { val q = t.split(":"); s.id = q[0].toInt(); s.n = q[1].toInt() }
                        ld(p[1], fu.inS); ld(p[2], fu.fuel); ld(p[3], fu.out)
                        fu.burn = p[4].toFloat(); fu.burnMax = p[5].toFloat(); fu.prog = p[6].toFloat()
                        furnaces[furnaceKey(fu.x, fu.y, fu.z)] = fu
                    }
                }
            }
        } catch (e: Exception) { Log.e("Yaocraft", "load player", e) }
    }
    /**
     * Runs after physics; handles healing, targeting, PVP, queued place taps and hold-to-mine.
     */
    private fun interact(dt: Float) {
        // Cooldowns and flash count down to zero.
        hitCd = max(0f, hitCd - dt)
        hurtFlash = max(0f, hurtFlash - dt)
        // regeneration: slow heal while alive and hurt
        if (survival && health in 0.1f..19.99f) { health = min(20f, health + 0.15f * dt) }
        // block target (touch uses a precise screen-space ray for break/place)
        val t = touchAim?.let { raycast(eye(), aimDir(it), 6f) }
        // Without touchAim there is no break target this frame.
        target = t

        // ---- PVP: only against remote players on a non-local server ------------------------------
        if (!isLocal && remotes.isNotEmpty()) {
            // PVP only runs on remote servers and when other players are present.
            val atkDir = touchAim?.let { aimDir(it) }
            // Blocks closer than the player shield them.
            val hitP = atkDir?.let { playerOnRay(eye(), it, target?.t ?: 99f) }
            val pa = placeAim
            // A place tap aimed at a player becomes a hit and uses up all queued place taps.
            if (placeReq.get() > 0 && pa != null) {
                val pDir = aimDir(pa)
                // The place ray gets its own block distance, so a block in front of the player
                // still shields them.
                val blockTp = raycast(eye(), aimDir(pa), 6f)?.t ?: 99f
                playerOnRay(eye(), pDir, blockTp)?.let { p ->
                    placeReq.set(0); placeAim = null
                    hitPlayer(p)
                }
            } else if (breakHeld && hitP != null) hitPlayer(hitP)
        }
        // All queued taps are taken at once and handled below.
        var reqPlace = placeReq.getAndSet(0)
        val pDir = placeAim
        // placeAim is used once and then cleared.
        placeAim = null
        // place ray uses its own aim direction
        val pt = if (reqPlace > 0 && pDir != null) raycast(eye(), aimDir(pDir), 6f) else t
        // place (held item) once per queued tap. Special blocks: furnace, bed and crafting table.
        while (reqPlace > 0 && pt != null) {
            // Every queued tap uses the same target pt.
            val tb = world.block(pt.x, pt.y, pt.z)
            // A furnace opens its UI and gets an entry on first use.
            if (tb == B_FURNACE) { // furnace: open UI
                if (survival) { openFurnace = furnaces.getOrPut(furnaceKey(pt.x, pt.y, pt.z)) { Furn(pt.x, pt.y, pt.z) } }
                else showToast("Switch to survival mode to use the furnace")
            } else if (tb == B_BED) { // bed: sleep -> set spawn + night skip
                sleepIn(pt.x, pt.y, pt.z)
            } else if (tb == B_CRAFT) { // crafting table: open the craft menu
                // A crafting table opens the inventory, in survival only.
                if (survival) openInv = true else showToast("Switch to survival mode to craft")
            } else {
                // Placing uses the held item, so survival places from inv[sel] and creative from
                // hotbar.
                val nb = held()
                // only blocks (not items) can be placed
                if (nb != 0 && !Items.isItem(nb)) {
                    var px = pt.x; var py = pt.y; var pz = pt.z
                    // Cross blocks are replaced where they stand; anything else places on the
                    // neighbour the face normal points to.
                    if (Blocks.info[max(tb, 0)].cross) { /* replace the plant in place */ }
                    else { px += pt.nx; py += pt.ny; pz += pt.nz }
                    val cur = world.block(px, py, pz)
                    // Air, water and cross blocks can be built into.
                    val replaceable = cur == B_AIR || cur == B_WATER || (cur > 0 && Blocks.info[cur].cross)
                    // A solid block may not overlap the player's 0.6 × 1.8 box.
                    val overlapsPlayer = Blocks.info[nb].solid &&
                        px + 1 > x - 0.3f && px < x + 0.3f && pz + 1 > z - 0.3f && pz < z + 0.3f &&
                        py + 1 > y && py < y + 1.8f
                    // py must lie within the world height; cross blocks also need one of the
                    // listed ids below them.
                    if (replaceable && !overlapsPlayer && py in 0 until Blocks.worldH && run {
                        if (Blocks.info[nb].cross) { val u = world.block(px, py - 1, pz); u == 1 || u == 2 || u == 5 || u == 11 } else true
                    }) {
                        setBlockLocal(px, py, pz, nb)
                        playPlace(nb); startSwing() // you placed it: swing + sound
                        // Under the inventory lock, one item is taken from the held stack.
                        if (survival) synchronized(this) {
                            val s = inv[sel]
                            if (s.n > 0) { s.n--; if (s.n == 0) s.clear() }
                        } // -1 from stack
                    }
                }
            }
            // One placement per tap.
            reqPlace--
        }

        // ---- hold to mine ---------------------------------------------------------------------
        if (breakHeld && t != null) {
            // Block at the break target.
            val b = world.block(t.x, t.y, t.z)
            // Mixes y into the column key so each block gets its own key.
            val k = (t.y.toLong() shl 50) xor world.key(t.x, t.z)
            // Bedrock and non-positive ids are never mined.
            if (b != B_BEDROCK && b > 0) {
                // Aiming at a new block starts over.
                if (k != breakKey) { breakKey = k; breakProgress = 0f }
                val tool = if (survival && inv[sel].n > 0) inv[sel].id else 0
                // survival mining: time ~ hardness / tool efficiency
                val need = if (survival) max(0.12f, Blocks.info[b].hardness * 0.7f / Items.mineSpeed(b, tool)) else 0.12f

                // The mining time is published for the UI. Example: hardness 1.5 at tool speed 1
                // needs 1.05 s; nothing takes under 0.12 s.
                breakNeed = need
                breakProgress += dt
                startSwing()
                // The block breaks once enough time has gathered.
                if (breakProgress >= need) {
                    setBlockLocal(t.x, t.y, t.z, B_AIR)
                    playBreak(b)
                    // a cross plant on top breaks with the block
                    val up = world.block(t.x, t.y + 1, t.z)
                    // A cross block on top goes with it.
                    if (up > 0 && Blocks.info[up].cross) setBlockLocal(t.x, t.y + 1, t.z, B_AIR)
                    // survival: drop the block as an item
                    if (survival) {
                        // A drop of 0 means nothing drops.
                        val d = Items.blockDrop(b, tool)
                        if (d != 0) dropItem(t.x + 0.5f, t.y + 0.5f, t.z + 0.5f, d, 1)
                        if (tool != 0) wearTool()
                        // Breaking a furnace drops its input, fuel and output.
                        if (b == B_FURNACE) { // a broken furnace drops its contents
                            furnaces.remove(furnaceKey(t.x, t.y, t.z))?.let { f ->
                                for (s in listOf(f.inS, f.fuel, f.out)) if (s.n > 0) dropItem(t.x + 0.5f, t.y + 0.5f, t.z + 0.5f, s.id, s.n)
                            }
                        }
                        // Matches the bed against the stored position (bedX floored, bedY − 1);
                        // only then is the spawn bed forgotten.
                        if (b == B_BED && hasBed && floor(bedX).toInt() == t.x && bedY.toInt() - 1 == t.y && floor(bedZ).toInt() == t.z) { hasBed = false; showToast("Your bed was destroyed") }
                    }
                    // Both reset so the next block starts fresh.
                    breakProgress = 0f; breakKey = 0
                }
            } else { breakProgress = 0f }
        } else { breakProgress = 0f; breakKey = 0 }
    }

    // ---- sky/fog values for the renderer ----------------------------------------------------
    class Sky(val color: FloatArray, val sun: Float)
    /**
     * Builds the sky colour and sun strength from dayTime.
     */
    fun sky(): Sky {
        val ang = dayTime * 2f * PI.toFloat()
        val sunH = sin(ang) // -1 midnight, +1 noon
        /**
         * Smoothstep from a to b: 0 at or below a, 1 at or above b.
         */
        fun s(a: Float, b: Float, v: Float): Float { val t = ((v - a) / (b - a)).coerceIn(0f, 1f); return t * t * (3 - 2 * t) }
        /**
         * Full day once the sun is above 0.22, full night below −0.12.
         */
        val day = s(-0.12f, 0.22f, sunH)
        // sunset tint when sun near horizon
        val sunset = exp(-(sunH * sunH) / 0.03f) * 0.85f
        val night = floatArrayOf(0.03f, 0.045f, 0.11f)
        val dayC = floatArrayOf(0.68f, 0.82f, 1.0f)
        /**
         * Blends from the night colour to the day colour by day.
         */
        var r = night[0] + (dayC[0] - night[0]) * day
        var g = night[1] + (dayC[1] - night[1]) * day
        var b = night[2] + (dayC[2] - night[2]) * day
        /**
         * Pulls halfway toward orange at most, at the horizon.
         */
        r += (0.95f - r) * sunset * 0.5f; g += (0.55f - g) * sunset * 0.5f; b += (0.35f - b) * sunset * 0.5f
        /**
         * Sun strength runs from 0.3 at night to 1 by day.
         */
        return Sky(floatArrayOf(r, g, b), 0.3f + 0.7f * day)
    }
}
