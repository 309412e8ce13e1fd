package com.jaldafen.mobile

/** Item definition loaded from assets/items.json. */
class ItemDef(val id: Int, val name: String, val tile: Int, val maxStack: Int,
              val kind: Int, val tier: Int, val durability: Int)
