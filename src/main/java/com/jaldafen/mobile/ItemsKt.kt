@file:JvmName("ItemsKt")

package com.jaldafen.mobile

const val B_GOLD_ORE = 30
const val B_FURNACE = 31
const val B_BED = 32
const val B_CRAFT = 33
/**
 * Tool kind codes, compared with ItemDef.kind and with element 0 of blockTool entries.
 */
const val TK_NONE = 0
const val TK_PICK = 1
const val TK_AXE = 2
const val TK_SWORD = 3
const val TK_BOW = 4
