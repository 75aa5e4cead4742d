/*
 * Immutable value describing one scanner device: identifiers, name, external flag and keyboard
 * type.
 */
package com.elvano.smartscale.sdk

data class ScannerDeviceInfo(
    val id: Int,
    val name: String,
    val vendorId: Int,
    val productId: Int,
    val external: Boolean,
    val keyboardType: Int
)
