/*
 * Loads item definitions, recipes, smelting and fuel pairs, block tool requirements and drops from
 * the items.json asset into shared maps, and answers per-id lookups on them. Until load runs, the
 * maps are empty and the tier tables keep their defaults. Ids of 100 and up are looked up in the
 * item definitions, while lower ids get fixed defaults. The tool helpers index the tier tables by
 * an item's tier, and blockDrop and mineSpeed use them to gate mining on the block's tool
 * requirement.
 */
package com.jaldafen.mobile

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

const val B_GOLD_ORE = 30
const val B_FURNACE = 31
const val B_BED = 32
const val B_CRAFT = 33
const val TK_NONE = 0
const val TK_PICK = 1
const val TK_AXE = 2
const val TK_SWORD = 3
const val TK_BOW = 4

object Items {
    val defs = HashMap<Int, ItemDef>()
    val recipes = ArrayList<Recipe>()
    val smelt = HashMap<Int, Int>()
    val fuel = HashMap<Int, Float>()
    /**
     * minHarvest is compared with toolHarvest of the held item, and only when toolKind is TK_PICK.
     */
    val blockTool = HashMap<Int, IntArray>()   // block -> [toolKind, minHarvest]
    val drops = HashMap<Int, Int>()
    /**
     * These arrays are indexed by item tier, so every tier in use must be a valid index into the
     * loaded arrays.
     */
    var harvest = floatArrayOf(1f, 2f, 3f, 1f)
    var speed = floatArrayOf(2f, 3.5f, 5f, 7f)
    var sword = floatArrayOf(5f, 6f, 7f, 5f)
    var smeltSeconds = 10f

    private var loaded = false

    fun load(ctx: Context) {
        // The flag is set before parsing, so the asset is read at most once per process, even if
        // parsing throws.
        if (loaded) return
        loaded = true
        val text = ctx.assets.open("items.json").bufferedReader().use { it.readText() }
        val j = JSONObject(text)
        val a = j.getJSONArray("items")
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            defs[o.getInt("id")] = ItemDef(
                o.getInt("id"), o.getString("name"), o.getInt("tile"),
                o.getInt("maxStack"), o.getInt("kind"), o.getInt("tier"), o.getInt("durability"))
        }
        val r = j.getJSONArray("recipes")
        for (i in 0 until r.length()) {
            val o = r.getJSONObject(i)
            val ins = o.getJSONArray("in")
            val out = o.getInt("out")
            val n = o.getInt("n")
            val slots = ArrayList<IntArray>(ins.length())
            for (k in 0 until ins.length()) {
                val p = ins.getJSONArray(k)
                slots.add(intArrayOf(p.getInt(0), p.getInt(1)))
            }
            recipes.add(Recipe(out, n, slots))
        }
        val smeltArr = j.getJSONArray("smelt")
        for (k in 0 until smeltArr.length()) {
            smelt[smeltArr.getJSONArray(k).getInt(0)] = smeltArr.getJSONArray(k).getInt(1)
        }
        val fuelArr = j.getJSONArray("fuel")
        for (k in 0 until fuelArr.length()) {
            fuel[fuelArr.getJSONArray(k).getInt(0)] = fuelArr.getJSONArray(k).getDouble(1).toFloat()
        }
        val toolArr = j.getJSONArray("blockTool")
        for (k in 0 until toolArr.length()) {
            val p = toolArr.getJSONArray(k)
            blockTool[p.getInt(0)] = intArrayOf(p.getInt(1), p.getInt(2))
        }
        val dropArr = j.getJSONArray("drops")
        for (k in 0 until dropArr.length()) {
            val p = dropArr.getJSONArray(k)
            // Only the first and third entries of each drop triple are stored, mapping block to
            // dropped id.
            drops[p.getInt(0)] = p.getInt(2)
        }
        harvest = loadFloats(j.getJSONArray("toolHarvest"))
        speed = loadFloats(j.getJSONArray("toolSpeed"))
        sword = loadFloats(j.getJSONArray("swordDamage"))
        smeltSeconds = j.optDouble("smeltSeconds", 10.0).toFloat()
    }

    private fun loadFloats(a: JSONArray) = FloatArray(a.length()) { a.getDouble(it).toFloat() }

    /**
     * Ids below 100 take the fixed fallbacks in the helpers below, such as a stack size of 64 and
     * tool kind TK_NONE.
     */
    fun isItem(id: Int) = id >= 100
    fun name(id: Int) = if (isItem(id)) defs[id]?.name ?: "?" else Blocks.info.getOrNull(id)?.name ?: "?"
    fun maxStack(id: Int) = if (isItem(id)) defs[id]?.maxStack ?: 64 else 64
    fun kind(id: Int) = if (isItem(id)) defs[id]?.kind ?: TK_NONE else TK_NONE
    fun tier(id: Int) = if (isItem(id)) defs[id]?.tier ?: 0 else 0
    fun durability(id: Int) = if (isItem(id)) defs[id]?.durability ?: 0 else 0
    /**
     * With the default table [1, 2, 3, 1], a tier 1 pick gives harvest level 2. Any non-pick gives
     * 0.
     */
    fun toolHarvest(id: Int) = if (kind(id) == TK_PICK) harvest[tier(id)].toInt() else 0
    fun toolSpeed(id: Int) = if (kind(id) == TK_PICK || kind(id) == TK_AXE) speed[tier(id)] else 1f
    fun damage(id: Int) = if (kind(id) == TK_SWORD) sword[tier(id)] else 3f

    /** Drop item for mining block `b` with held item `tool`. */
    fun blockDrop(b: Int, tool: Int): Int {
        // A block that needs a pick at harvest level 2, mined with a tier 0 pick (level 1), yields
        // 0. Blocks with no drops entry drop themselves.
        blockTool[b]?.let { req ->
            if (req[0] == TK_PICK && toolHarvest(tool) < req[1]) return 0
        }
        return drops[b] ?: b
    }

    fun mineSpeed(b: Int, tool: Int): Float {
        val req = blockTool[b] ?: return 1f
        // Too weak a pick still mines, but slowly. A matching tool uses its tier speed, for
        // example a tier 2 axe on an axe block gives 5 with the defaults, and any other tool gives
        // 1.
        if (req[0] == TK_PICK && toolHarvest(tool) < req[1]) return 0.3f
        return if (kind(tool) == req[0]) toolSpeed(tool) else 1f
    }

    fun tile(id: Int) = defs[id]?.tile ?: 0
}
