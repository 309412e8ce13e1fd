package com.jaldafen.mobile

/** Text input row for a dialog. */
class DialogInput(
  val hint: String,
  val initial: String = "",
  val maxLen: Int = 40   // max characters
)
