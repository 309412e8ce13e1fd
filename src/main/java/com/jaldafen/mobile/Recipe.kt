/*
 * Immutable holder of out, n and a list of IntArray entries.
 */
package com.jaldafen.mobile

class Recipe(val out: Int, val n: Int, val ins: List<IntArray>)
