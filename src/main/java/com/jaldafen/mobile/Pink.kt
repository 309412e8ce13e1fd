package com.jaldafen.mobile

// Menu colours, in the palette the HUD draws with
object Pink {
    const val bg = 0xFF291F26.toInt()
    const val panel = 0xFF3D2E38.toInt()
    const val text = 0xFFFFC7DB.toInt()
    const val title = 0xFFFF8FC0.toInt()
    const val button = 0xFFED8CB2.toInt()
    const val buttonDim = 0xFF73475E.toInt()
}
