package com.jaldafen.mobile

// Block hit by a ray: its cell, the face normal it was entered through, and the distance.
class RayHit(val x: Int, val y: Int, val z: Int, val nx: Int, val ny: Int, val nz: Int, val t: Float)
