/*
 * Pairs a printer id with a display name; enumeration sets both to the same string.
 */
package com.elvano.smartscale.sdk

data class PrinterDeviceInfo(
    val id: String,
    val displayName: String,
)
