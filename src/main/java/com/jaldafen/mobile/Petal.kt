package com.jaldafen.mobile

// A pink petal falling from a leaf block; ph offsets its drift.
class Petal(var x: Float, var y: Float, var z: Float, val ph: Float) {
    var age = 0f
    val vy = -0.6f
}
