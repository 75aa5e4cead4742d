/*
 * Serial device path with optional vendor and product ids, defaulting to null.
 */
package com.elvano.smartscale.sdk

data class SerialDeviceNode(
    val path: String,
    val vendorId: Int? = null,
    val productId: Int? = null
)
