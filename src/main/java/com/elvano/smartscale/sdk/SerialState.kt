/*
 * Snapshot of serial connection status; timestamp defaults to construction time, and copy() keeps
 * it unless overridden.
 */
package com.elvano.smartscale.sdk

data class SerialState(
  val state: SerialConnectionState,
  val effectiveConfig: SerialConfig? = null,
  val detectedProtocol: SerialProtocol? = null,
  val errorCode: String? = null,
  val message: String = "",
  val timestamp: Long = System.currentTimeMillis()
)
