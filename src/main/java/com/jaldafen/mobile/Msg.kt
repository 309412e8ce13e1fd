/*
 * A received message, pairing a type code from M with its reader.
 */
package com.jaldafen.mobile

class Msg(val type: Int, val rd: Rd)
