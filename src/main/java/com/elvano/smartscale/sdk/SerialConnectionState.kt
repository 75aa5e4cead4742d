/*
 * Connection lifecycle states for a serial link, with a separate error state.
 */
package com.elvano.smartscale.sdk

enum class SerialConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
