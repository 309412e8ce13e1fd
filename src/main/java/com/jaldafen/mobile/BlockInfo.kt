/*
 * One block type's fixed properties, built per blocks.json entry by Blocks.load.
 */
package com.jaldafen.mobile

class BlockInfo(val id: Int, val name: String, val tex: IntArray,
                val opaque: Boolean, val solid: Boolean, val liquid: Boolean,
                val cross: Boolean, val emit: Int, val hardness: Float)
