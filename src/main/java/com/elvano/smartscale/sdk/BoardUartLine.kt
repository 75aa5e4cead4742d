/*
 * Builds the stty command that sets a port's baud rate, data bits, stop bits and parity in raw
 * mode, and checks the text stty reads back against the requested SerialConfig. configureArgs and
 * verify go together: verify returns null on a match or a message for the first setting that did
 * not take effect. isBluetoothReserved classifies a port by its owner uid and gid.
 */
package com.elvano.smartscale.sdk

/**
 * Board-only serial-line configuration through the Android `stty` process:
 * builds the `stty` arguments and checks its readback.
 */
internal object BoardUartLine {
    const val STTY = "/system/bin/stty"

    class ReservedPort(message: String) : Exception(message)

    class ConfigFailed(message: String) : Exception(message)

    // Only the Bluetooth daemon user and Bluetooth networking groups are
    // reserved.
    private const val AID_BLUETOOTH = 1002

    private const val AID_NET_BT = 3001

    private const val AID_NET_BT_ADMIN = 3002

    /** True when the port owner is the Bluetooth user or a Bluetooth networking group. */
    fun isBluetoothReserved(uid: Int, gid: Int): Boolean =
        uid == AID_BLUETOOTH ||
            gid == AID_NET_BT ||
            gid == AID_NET_BT_ADMIN

    /**
     * Any stopBits other than exactly 2f maps to -cstopb, so 1.5 is sent as one stop bit. MARK and
     * SPACE parity throw ConfigFailed.
     */
    fun configureArgs(path: String, config: SerialConfig): List<String> {
        val args = mutableListOf(
            STTY,
            "-F",
            path,
            config.baudRate.toString(),
            "cs${config.dataBits}",
            if (config.stopBits == 2f) "cstopb" else "-cstopb"
        )
        when (config.parity) {
            SerialParity.NONE -> args += "-parenb"
            SerialParity.ODD -> {
                args += "parenb"
                args += "parodd"
            }
            SerialParity.EVEN -> {
                args += "parenb"
                args += "-parodd"
            }
            SerialParity.MARK, SerialParity.SPACE -> {
                throw ConfigFailed("不支持的校验位：${config.parity}")
            }
        }
        // With min 0 and time 1, a read returns after at most a tenth of a second even if no data
        // arrives. -crtscts turns off hardware flow control.
        args += listOf(
            "raw",
            "-echo",
            "-echoe",
            "-echok",
            "clocal",
            "-crtscts",
            "min",
            "0",
            "time",
            "1"
        )
        return args
    }

    /**
     * Pulls the number out of text such as "speed 9600 baud". Returns null when that text is
     * absent or the number does not fit an Int.
     */
    fun parseSpeed(readback: String): Int? =
        Regex("""speed\s+(\d+)\s+baud""")
            .find(readback)
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()

    /** Verifies the subset that this connection can control and read back. */
    fun verify(config: SerialConfig, readback: String): String? {
        // Checks run in order and stop at the first mismatch. If no speed can be read, the call
        // fails at once.
        val speed = parseSpeed(readback) ?: return "无法读回串口参数：${readback.trim()}"
        if (speed != config.baudRate) return "波特率未生效：期望 ${config.baudRate}，实际 $speed"
        if (!readback.contains("cs${config.dataBits}")) return "数据位未生效：期望 cs${config.dataBits}"

        // The match must start at the beginning or after whitespace, which excludes the "-cstopb"
        // form.
        val twoStops = Regex("""(^|\s)cstopb""").containsMatchIn(readback)
        if (config.stopBits == 2f && !twoStops) return "停止位未生效：期望 2 位"
        if (config.stopBits != 2f && twoStops) return "停止位未生效：期望 1 位"

        if (config.parity == SerialParity.NONE && !readback.contains("-parenb")) {
            return "校验位未生效：期望 None"
        }
        // "-parenb" also contains "parenb", so match only the enabled form.
        if (config.parity != SerialParity.NONE && !Regex("""(^|\s)parenb""").containsMatchIn(readback)) {
            return "校验位未生效：期望 ${config.parity}"
        }
        return null
    }
}
