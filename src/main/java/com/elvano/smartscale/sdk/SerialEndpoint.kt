/*
 * Immutable description of one serial port, with optional USB vendor/product identity.
 */
package com.elvano.smartscale.sdk

data class SerialEndpoint(
    val id: String,
    val displayName: String,
    val transport: SerialTransportType,
    val path: String,
    val vendorId: Int? = null,
    val productId: Int? = null,
    val portIndex: Int = 0,
)
