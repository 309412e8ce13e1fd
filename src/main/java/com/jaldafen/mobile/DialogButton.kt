package com.jaldafen.mobile

/**
 * With the defaults, a button is primary, closes its dialog on click and does nothing else.
 */
class DialogButton(
  val label: String,
  val primary: Boolean = true,
  val keepOpen: Boolean = false,   // if true, stay open after the click
  val onClick: (String) -> Unit = {}
)
