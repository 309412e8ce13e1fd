/*
 * Integer codes that tag each message type exchanged between client and server. Each name gets a
 * distinct value from 1 to 19.
 */
package com.jaldafen.mobile

/** Message type ids. */
object M {
    const val HELLO = 1
    const val WELCOME = 2
    const val EDITS = 3
    const val SYNCDONE = 4
    const val BLOCK = 5
    const val POS = 6
    const val PLAYERS = 7
    const val LEAVE = 8
    const val CHAT = 9
    const val TIME = 10
    const val KICK = 11
    const val STATUS = 12
    const val STATUSR = 13
    const val CHUNKREQ = 14
    const val CHUNK = 15
    const val ADMIN = 16
    const val TELEPORT = 17
    const val HIT = 18
    const val DAMAGE = 19
}
