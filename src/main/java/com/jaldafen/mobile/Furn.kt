package com.jaldafen.mobile

// Furnace state: input, fuel and output slots plus burn time and progress
class Furn(val x: Int, val y: Int, val z: Int) {
  /**
   * The three slots are vals, created with the furnace and never replaced.
   */
  val inS = Slot(); val fuel = Slot(); val out = Slot()
  var burn = 0f; var burnMax = 1f; var prog = 0f
}
