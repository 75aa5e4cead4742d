/*
 * Distinguishes a board UART transport from a USB serial transport.
 */
package com.elvano.smartscale.sdk

enum class SerialTransportType {
  BOARD_UART,
  USB_SERIAL;
}
