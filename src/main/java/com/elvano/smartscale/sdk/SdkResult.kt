/*
 * Generic outcome wrapper with an ok flag, code, message, optional payload and creation timestamp.
 */
package com.elvano.smartscale.sdk

data class SdkResult<T>(
    val ok: Boolean,
    val code: String,
    val message: String,
    val data: T? = null,
    val timestamp: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Success results always carry code OK; data may still be null.
         */
        fun <T> success(data: T? = null, message: String = ""): SdkResult<T> {
            return SdkResult(ok = true, code = "OK", message = message, data = data)
        }

        /**
         * Failure results never carry data.
         */
        fun <T> failure(code: String, message: String): SdkResult<T> {
            return SdkResult(ok = false, code = code, message = message, data = null)
        }
    }
}
