/*
 * Formats bytes as unsigned, uppercase two-digit hex separated by spaces, for example 0x0A
 * becoming "0A".
 */
package com.elvano.smartscale.sdk

fun ByteArray.toHex(): String = joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
