/*
 * Reads block definitions, atlas grid size, world height and special tile indices from the
 * blocks.json asset, then decodes atlas.png, keeping everything in shared global fields. load must
 * run before info or atlas is read, since both are lateinit; Chunk also reads info and worldH.
 */
package com.jaldafen.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONObject

object Blocks {
  var cols = 16; var rows = 4; var worldH = 384
  var tCrack = 40                              // atlas index of the first crack overlay tile ("crack0")
  /**
   * Position follows blocks.json order, and Chunk looks entries up by block byte, so entry i is
   * expected to describe id i.
   */
  lateinit var info: Array<BlockInfo>
  lateinit var atlas: Bitmap
  var tSkin = 0; var tFace = 0; var tShirt = 0; var tPants = 0
  var leafVariants = intArrayOf()

  fun load(ctx: Context) {
    // Runs once per process. atlas is assigned last, so a failed load is retried on the next call.
    if (::atlas.isInitialized) return
    val json = ctx.assets.open("blocks.json").bufferedReader().use { it.readText() }
    val root = JSONObject(json)
    // Optional key; leafVariants stays empty when it is absent.
    root.optJSONArray("leafVariants")?.let { a -> leafVariants = IntArray(a.length()) { a.getInt(it) } }
    cols = root.getInt("cols"); rows = root.getInt("rows"); worldH = root.getInt("worldHeight")
    val tiles = root.getJSONObject("tiles")
    tCrack = tiles.optInt("crack0", 40)
    tSkin = tiles.getInt("skin"); tFace = tiles.getInt("face")
    tShirt = tiles.getInt("shirt"); tPants = tiles.getInt("pants")
    val arr = root.getJSONArray("blocks")
    info = Array(arr.length()) { i ->
      val o = arr.getJSONObject(i)
      val tex = o.getJSONArray("tex")
      // Only the first six tex values are kept; fewer than six makes getInt throw and abort the
      // load.
      BlockInfo(
        o.getInt("id"), o.getString("name"),
        IntArray(6) { tex.getInt(it) },
        o.getBoolean("opaque"), o.getBoolean("solid"), o.getBoolean("liquid"),
        o.getBoolean("cross"), o.getInt("emit"), o.getDouble("hardness").toFloat())
    }
    // inScaled=false keeps the atlas at its own pixel size rather than scaling by screen density.
    val opts = BitmapFactory.Options(); opts.inScaled = false
    atlas = ctx.assets.open("atlas.png").use { BitmapFactory.decodeStream(it, null, opts) }!!
  }
}
