/*
 * Carries the current scanner device list; the timestamp defaults to epoch milliseconds at
 * construction.
 */
package com.elvano.smartscale.sdk

data class ScannerDevicesChangedEvent(
    val devices: List<ScannerDeviceInfo>,
    val timestamp: Long = System.currentTimeMillis()
)
