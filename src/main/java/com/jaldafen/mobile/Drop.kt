package com.jaldafen.mobile

// An item stack lying in the world (n items of id).
class Drop(var x: Float, var y: Float, var z: Float,
           var vx: Float, var vy: Float, var vz: Float, val id: Int, var n: Int) {
    var age = 0f
}
