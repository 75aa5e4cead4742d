/*
 * Holds a saved capture's file path, optional base64, size and timestamp.
 */
package com.elvano.smartscale.sdk

data class CameraCaptureResult(
    val filePath: String,
    val base64: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val timestamp: Long = System.currentTimeMillis()
)
