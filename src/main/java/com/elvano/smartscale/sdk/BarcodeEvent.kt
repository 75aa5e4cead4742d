package com.elvano.smartscale.sdk

/**
 * A parsed keyboard-wedge barcode/QR payload.
 *
 * @property value payload text accumulated before the line terminator.
 * @property length number of non-terminator characters in [value].
 * @property timestamp millisecond timestamp supplied when the event is finalized.
 */
data class BarcodeEvent(val value: String, val length: Int, val timestamp: Long)
