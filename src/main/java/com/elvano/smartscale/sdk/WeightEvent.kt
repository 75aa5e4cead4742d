/*
 * Holds one weight reading tied to a SerialProtocol and its raw hex, along with a validity flag,
 * an optional error and optional status flags.
 */
package com.elvano.smartscale.sdk

/**
 * Status flags and error default to null, unit to "kg", and both elapsed-nanos fields to 0L when
 * the caller omits them.
 */
data class WeightEvent(
    val timestamp: Long,
    val protocol: SerialProtocol,
    val weightKg: Double?,
    val unit: String = "kg",
    val stable: Boolean? = null,
    val zero: Boolean? = null,
    val tare: Boolean? = null,
    val overload: Boolean? = null,
    val rawHex: String,
    val valid: Boolean,
    val error: String? = null,
    val receivedElapsedNanos: Long = 0L,
    val parsedElapsedNanos: Long = 0L,
)
