package com.jaldafen.mobile

// ===== Server list entry =====
data class ServerEntry(val name: String, val address: String)
