/*
 * Groups the settings for opening one serial endpoint: line parameters plus protocol.
 */
package com.elvano.smartscale.sdk

data class SerialConfig(
    val endpointId: String,
    val baudRate: Int,
    val dataBits: Int,
    val stopBits: Float,
    val parity: SerialParity,
    val flowControl: SerialFlowControl,
    val protocol: SerialProtocol
)
