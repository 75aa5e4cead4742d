/*
 * Direction of serial traffic: RX for received data, TX for transmitted.
 */
package com.elvano.smartscale.sdk

enum class SerialDirection {
    RX,
    TX
}
