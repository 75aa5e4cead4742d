/*
 * Flow-control modes: none, hardware RTS/CTS, or software XON/XOFF.
 */
package com.elvano.smartscale.sdk

enum class SerialFlowControl {
    NONE,
    RTS_CTS,
    XON_XOFF,
}
