/*
 * How an endpoint gets opened, as chosen by SerialEndpointResolver.openRoute.
 */
package com.elvano.smartscale.sdk

enum class SerialOpenRoute {
    BOARD_UART,
    USB_HOST,
}
