/*
 * Frames a raw serial byte stream from a scale into weight events and builds zero and tare command
 * bytes for the active protocol. Each append adds bytes to a shared buffer and tries the candidate
 * protocols at the buffer head. A match removes its bytes and may advance automatic detection. If
 * nothing matches, the engine either waits for more bytes or drops one byte to resync. The command
 * builders depend on the detected or configured protocol, so in AUTO mode they return null until
 * detection confirms one; reset clears both the buffer and detection state.
 */
package com.elvano.smartscale.sdk.protocol

import com.elvano.smartscale.sdk.SerialProtocol
import com.elvano.smartscale.sdk.WeightEvent
import com.elvano.smartscale.sdk.toHex
import kotlin.math.pow

internal class ScaleProtocolEngine(private var configured: SerialProtocol = SerialProtocol.AUTO) {
    private val buffer = ArrayList<Byte>()
    private var detectionCandidate: SerialProtocol? = null
    private var detectionCount = 0

    /**
     * Stays null in AUTO mode until confirmProtocol locks a protocol, and after that it only
     * changes through reset.
     */
    var detectedProtocol: SerialProtocol? = if (configured == SerialProtocol.AUTO) null else configured
        private set

    /**
     * Clears any partial frame so bytes received under the previous setting are never parsed
     * against the new one; the default keeps the current configuration.
     */
    fun reset(protocol: SerialProtocol = configured) {
        configured = protocol
        detectedProtocol = if (protocol == SerialProtocol.AUTO) null else protocol
        detectionCandidate = null
        detectionCount = 0
        buffer.clear()
    }

    fun append(
        bytes: ByteArray,
        timestamp: Long = System.currentTimeMillis(),
        receivedElapsedNanos: Long = System.nanoTime(),
    ): List<WeightEvent> {
        buffer += bytes.toList()
        val output = mutableListOf<WeightEvent>()
        while (buffer.isNotEmpty()) {
            // A fixed configuration or a confirmed detection narrows parsing to one protocol;
            // otherwise every protocol in AUTO_ORDER is tried.
            val candidates = when {
                configured != SerialProtocol.AUTO -> listOf(configured)
                detectedProtocol != null -> listOf(detectedProtocol!!)
                else -> AUTO_ORDER
            }
            // The first extractor that succeeds wins, so AUTO_ORDER sets the priority when bytes
            // could fit more than one format.
            val match = candidates.firstNotNullOfOrNull { extract(it) }
            if (match != null) {
                repeat(match.consumed) { buffer.removeAt(0) }
                confirmProtocol(match.protocol)
                // The parse time is sampled per event, while the receive stamps are shared by
                // every event from this call.
                output += match.event(timestamp, receivedElapsedNanos, System.nanoTime())
                continue
            }
            // Wait for more bytes if the buffer may still grow into a valid frame; otherwise drop one byte and resync.
            if (candidates.any(::couldStart)) break
            buffer.removeAt(0)
        }
        // Keeps only the newest MAX_BUFFER bytes by discarding the oldest ones.
        if (buffer.size > MAX_BUFFER) buffer.subList(0, buffer.size - MAX_BUFFER).clear()
        return output
    }

    /**
     * Returns a single byte, 0xfd to zero or 0xfe to tare, for P00 through P03, and ASCII text for
     * XS; it returns null while AUTO has not detected a protocol.
     */
    fun command(zero: Boolean): ByteArray? =
        when (detectedProtocol ?: configured.takeIf { it != SerialProtocol.AUTO }) {
            SerialProtocol.P00, SerialProtocol.P01, SerialProtocol.P02, SerialProtocol.P03 ->
                byteArrayOf(if (zero) 0xfd.toByte() else 0xfe.toByte())
            SerialProtocol.XS -> (if (zero) "<ZER@>" else "<TAR@>").toByteArray(Charsets.US_ASCII)
            else -> null
        }

    /**
     * Only P01 gets this frame: a start delimiter, ZER or TAR, the XOR of those three characters,
     * and an end delimiter. For example, the XOR for ZER is 0x5A^0x45^0x52 = 0x4D.
     */
    fun supplementalCommand(zero: Boolean): ByteArray? {
        if ((detectedProtocol ?: configured.takeIf { it != SerialProtocol.AUTO }) != SerialProtocol.P01) {
            return null
        }
        val body = if (zero) "ZER" else "TAR"
        val xor = body.fold(0) { acc, c -> acc xor c.code }
        return byteArrayOf('\u003C'.code.toByte()) +
            body.toByteArray(Charsets.US_ASCII) +
            byteArrayOf(xor.toByte(), '\u003E'.code.toByte())
    }

    /**
     * A different protocol resets the count to 1, so two matches of the same protocol must arrive
     * back to back. For example, the sequence P01, P02, P02 locks P02.
     */
    private fun confirmProtocol(protocol: SerialProtocol) {
        if (configured != SerialProtocol.AUTO || detectedProtocol != null) return
        if (detectionCandidate == protocol) {
            detectionCount += 1
        } else {
            detectionCandidate = protocol
            detectionCount = 1
        }
        if (detectionCount >= AUTO_CONFIRM_FRAMES) detectedProtocol = protocol
    }

    private fun extract(protocol: SerialProtocol): Match? = when (protocol) {
        SerialProtocol.P00 -> fixed(11, protocol, ::parseP00)
        SerialProtocol.P01 -> fixed(16, protocol, ::parseP01)
        SerialProtocol.P02 -> fixed(12, protocol, ::parseP02)
        SerialProtocol.P03 -> parseP03Stream()
        SerialProtocol.XS -> parseXsStream()
        SerialProtocol.AUTO -> null
    }

    /**
     * Neither this method nor the parsers remove bytes; append consumes the frame only after a
     * Match is returned.
     */
    private fun fixed(size: Int, protocol: SerialProtocol, parser: (ByteArray) -> Parsed?): Match? {
        if (buffer.size < size) return null
        val frame = buffer.take(size).toByteArray()
        val parsed = parser(frame) ?: return null
        return Match(size, protocol, frame, parsed)
    }

    /**
     * Layout: a sign at byte 0, a 7-character number at bytes 1–7, flags at byte 8 (bits 0–3:
     * stable, zero, tare, overload), then CR LF. For example, "+  1.250" with flags 0x05 yields
     * 1.25 kg, stable, with tare.
     */
    private fun parseP00(frame: ByteArray): Parsed? {
        if (frame.size != 11 || frame[9] != 0x0d.toByte() || frame[10] != 0x0a.toByte()) return null
        if (frame[0] != '\u002B'.code.toByte() && frame[0] != '\u002D'.code.toByte()) return null
        val value = String(frame, 1, 7, Charsets.US_ASCII).trim().toDoubleOrNull() ?: return null
        val flags = frame[8].toInt() and 0xff
        return Parsed(
            if (frame[0] == '\u002D'.code.toByte()) -value else value,
            flags and 0x01 != 0,
            flags and 0x02 != 0,
            flags and 0x04 != 0,
            flags and 0x08 != 0,
        )
    }

    /**
     * Layout: bytes 1,2 at the start and 3,4 at bytes 13–14, a status byte F/S/U, a sign at byte
     * 3, six number characters, "kg" at bytes 10–11, a checksum at byte 12, and flags at byte 15.
     * Stable means status S; overload means status F or bit 0x40.
     */
    private fun parseP01(frame: ByteArray): Parsed? {
        if (frame[0] != 1.toByte() || frame[1] != 2.toByte() || frame[13] != 3.toByte() ||
            frame[14] != 4.toByte()
        ) return null
        val status = frame[2].toInt().toChar()
        if (status !in "FSU") return null
        // Either of two XOR ranges is accepted as the checksum.
        val xorA = (1..10).fold(0) { acc, index -> acc xor (frame[index].toInt() and 0xff) }
        val xorB = (2..11).fold(0) { acc, index -> acc xor (frame[index].toInt() and 0xff) }
        if ((frame[12].toInt() and 0xff) !in setOf(xorA, xorB)) return null
        if (!String(frame, 10, 2, Charsets.US_ASCII).equals("kg", ignoreCase = true)) return null
        val value = String(frame, 4, 6, Charsets.US_ASCII).trim().toDoubleOrNull() ?: return null
        val signed = if (frame[3] == '\u002D'.code.toByte()) -value else value
        val flags = frame[15].toInt() and 0xff
        return Parsed(
            signed,
            status == 'S',
            flags and 0x10 != 0,
            flags and 0x20 != 0,
            status == 'F' || flags and 0x40 != 0,
        )
    }

    /**
     * Layout: byte 0 is 2 and byte 11 is 3. A sign is followed by six digits and a decimal-count
     * character, and bytes 9–10 hold the XOR of bytes 1–8 as two hex characters. No status flags
     * are sent.
     */
    private fun parseP02(frame: ByteArray): Parsed? {
        if (frame[0] != 2.toByte() || frame[11] != 3.toByte() ||
            frame[1].toInt().toChar() !in listOf('+', '-')
        ) return null
        val xor = (1..8).fold(0) { acc, index -> acc xor (frame[index].toInt() and 0xff) }
        val checksum = String(frame, 9, 2, Charsets.US_ASCII).toIntOrNull(16) ?: return null
        if (xor != checksum) return null
        val digits = String(frame, 2, 6, Charsets.US_ASCII)
        if (!digits.all(Char::isDigit)) return null
        // Byte 8 holds the number of decimal places.
        val decimals = frame[8].toInt().toChar() - '0'
        if (decimals !in 0..4) return null
        // For example, digits 001250 with 3 decimals give 1250 / 1000 = 1.25 kg.
        val value = digits.toLong() / 10.0.pow(decimals)
        return Parsed(
            if (frame[1] == '\u002D'.code.toByte()) -value else value,
            null,
            null,
            null,
            null,
        )
    }

    /**
     * Matches only when the first terminator byte sits at index 7. For example, "0.52100" reversed
     * is "00125.0", which gives 125.0. A terminator anywhere else returns null and leaves resync
     * to append.
     */
    private fun parseP03Stream(): Match? {
        val end = buffer.indexOf('\u003D'.code.toByte())
        if (end < 0) return null
        if (end != 7) return null
        val frame = buffer.take(8).toByteArray()
        // The weight is transmitted with its characters in reverse order.
        val value = String(frame, 0, 7, Charsets.US_ASCII).reversed().toDoubleOrNull()
            ?: return null
        return Match(8, SerialProtocol.P03, frame, Parsed(value, null, null, null, null))
    }

    /**
     * The frame starts with LF CR, then a sign that is a space or '-', then digits in grams. Nine
     * bytes are required even for the 8-byte form, because byte 8 decides the length. In the
     * 8-byte form that LF stays in the buffer as the start of the next frame.
     */
    private fun parseXsStream(): Match? {
        if (buffer.size < 9 || buffer[0] != '\n'.code.toByte() || buffer[1] != '\r'.code.toByte()) {
            return null
        }
        val size = when {
            buffer[8].toInt().toChar().isDigit() -> 9
            buffer[8] == '\n'.code.toByte() -> 8
            else -> return null
        }
        val frame = buffer.take(size).toByteArray()
        val sign = frame[2].toInt().toChar()
        if (sign != ' ' && sign != '-') return null
        val digits = frame.sliceArray(3 until size)
        if (!digits.all { it.toInt().toChar().isDigit() }) return null
        // The value is sent in grams.
        val grams = String(frame, 3, size - 3, Charsets.US_ASCII).toLongOrNull() ?: return null
        // For example, sign ' ' and digits 001250 give 1250 g, which is 1.25 kg.
        val value = (grams / 1000.0) * if (sign == '-') -1 else 1
        return Match(size, SerialProtocol.XS, frame, Parsed(value, null, null, null, false))
    }

    /**
     * Reports whether the buffer is still a plausible prefix of a frame. A full-length fixed frame
     * that failed to parse returns false, so append drops one byte and resyncs.
     */
    private fun couldStart(protocol: SerialProtocol): Boolean = when (protocol) {
        SerialProtocol.P00 -> buffer.size < 11 && buffer[0].toInt().toChar() in listOf('+', '-')
        SerialProtocol.P01 -> buffer.size < 16 && buffer[0] == 1.toByte()
        SerialProtocol.P02 -> buffer.size < 12 && buffer[0] == 2.toByte()
        SerialProtocol.P03 -> if (buffer.size <= 7) {
            buffer.all { it.toInt().toChar() in "0123456789.+-" }
        } else {
            buffer.take(7).all { it.toInt().toChar() in "0123456789.+-" } &&
                buffer[7] == '\u003D'.code.toByte()
        }
        SerialProtocol.XS -> buffer.size < 9 && buffer[0] == '\n'.code.toByte()
        SerialProtocol.AUTO -> false
    }

    private data class Parsed(
        val kg: Double,
        val stable: Boolean?,
        val zero: Boolean?,
        val tare: Boolean?,
        val overload: Boolean?,
    )

    private data class Match(
        val consumed: Int,
        val protocol: SerialProtocol,
        val raw: ByteArray,
        val parsed: Parsed,
    ) {
        fun event(
            timestamp: Long,
            receivedElapsedNanos: Long,
            parsedElapsedNanos: Long,
        ) = WeightEvent(
            timestamp = timestamp,
            protocol = protocol,
            weightKg = parsed.kg,
            stable = parsed.stable,
            zero = parsed.zero,
            tare = parsed.tare,
            overload = parsed.overload,
            rawHex = raw.toHex(),
            valid = true,
            receivedElapsedNanos = receivedElapsedNanos,
            parsedElapsedNanos = parsedElapsedNanos,
        )
    }

    companion object {
        private const val MAX_BUFFER = 4096
        /**
         * The number of back-to-back matches of one protocol needed before AUTO locks it.
         */
        private const val AUTO_CONFIRM_FRAMES = 2
        /**
         * The order in which AUTO mode tries extractors; an earlier entry takes precedence over a
         * later one that would also match.
         */
        private val AUTO_ORDER = listOf(
            SerialProtocol.P01,
            SerialProtocol.P02,
            SerialProtocol.P00,
            SerialProtocol.XS,
            SerialProtocol.P03,
        )
    }
}
