/*
 * Mutable inventory stack, where swap copies this slot into a temporary before overwriting it.
 */
package com.jaldafen.mobile

// ===== Inventory slot =====
class Slot(var id: Int = 0, var n: Int = 0, var dmg: Int = 0) {
    fun clear() { id = 0; n = 0; dmg = 0 }
    fun set(o: Slot) { id = o.id; n = o.n; dmg = o.dmg }
    fun swap(o: Slot) { val t = Slot(id,n,dmg); set(o); o.set(t) }
}
