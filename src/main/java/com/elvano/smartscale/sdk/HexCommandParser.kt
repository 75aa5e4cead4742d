/*
 * Parses text such as "0x01, A2 ff" into bytes and returns an SdkResult. Tokens are split on
 * whitespace or commas. After an optional 0x prefix, each token must be exactly two hex digits.
 * The require message for the first bad token becomes a HEX_COMMAND_INVALID failure.
 */
package com.elvano.smartscale.sdk

object HexCommandParser {
    fun parse(input: String): SdkResult<ByteArray> {
        val tokens = input.trim().split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return SdkResult.failure("HEX_COMMAND_EMPTY", "Enter at least one hexadecimal byte")
        return runCatching {
            ByteArray(tokens.size) { index ->
                val token = tokens[index].removePrefix("0x").removePrefix("0X")
                require(token.length == 2 && token.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
                    "Invalid hexadecimal byte at position ${index + 1}: ${tokens[index]}"
                }
                token.toInt(16).toByte()
            }
        }.fold({ SdkResult.success(it) }, { SdkResult.failure("HEX_COMMAND_INVALID", it.message.orEmpty()) })
    }
}
