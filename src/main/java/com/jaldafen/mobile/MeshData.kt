/*
 * Mesh output for one chunk column, as vertex and index arrays with vertical bounds.
 */
package com.jaldafen.mobile

class MeshData(val cx: Int, val cz: Int, val version: Int,
               val ov: FloatArray, val oi: IntArray,
               val wv: FloatArray, val wi: IntArray,
               val minY: Float, val maxY: Float)
