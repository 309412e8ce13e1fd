/*
 * Record for one world; only played and mode can change after construction.
 */
package com.jaldafen.mobile

data class WorldMeta(
    val name: String,
    val folder: String,
    val map: String,
    val seed: Long,
    val created: Long,
    var played: Long,
    var mode: Int = 0,
    val modern: Boolean = false,
)
