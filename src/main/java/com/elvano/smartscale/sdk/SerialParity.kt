/*
 * Enumerates five parity choices, NONE through SPACE, for serial framing.
 */
package com.elvano.smartscale.sdk

enum class SerialParity {
  NONE,
  ODD,
  EVEN,
  MARK,
  SPACE;
}
