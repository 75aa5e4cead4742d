/*
 * Enumerates the serial protocol choices: AUTO, four numbered protocols, and XS.
 */
package com.elvano.smartscale.sdk

enum class SerialProtocol {
  AUTO,
  P00,
  P01,
  P02,
  P03,
  XS;
}
