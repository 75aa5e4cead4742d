/*
 * Connection lifecycle of a printer, as tracked by PrinterController.
 */
package com.elvano.smartscale.sdk

enum class PrinterState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR,
}
