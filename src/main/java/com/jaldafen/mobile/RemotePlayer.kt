/*
 * Mutable per-player record where fresh starts true, swingT starts at 1 and the other numeric
 * state starts at zero.
 */
package com.jaldafen.mobile

// Remote player target (t*) and current render state.
class RemotePlayer(val id: Int) {
    var name: String = ""
    var fresh: Boolean = true
    var tx = 0f; var ty = 0f; var tz = 0f; var tyaw = 0f; var tpitch = 0f
    var x = 0f; var y = 0f; var z = 0f; var yaw = 0f; var pitch = 0f
    var held = 0; var swingT = 1f; var wasSwing = false; var sneaking = false
    var walk = 0f; var speed = 0f; var seen = 0f
}
