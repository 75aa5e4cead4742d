/*
 * Feeds frames given as hex into ScaleProtocolEngine and checks weights, status flags, checksum
 * rejection, AUTO locking, command bytes and reframing of split, noisy input. FRAMES holds one
 * valid frame per protocol, each worth 1.25 kg, and several tests reuse them. Every test makes its
 * own engine, so no lock or buffer carries over between tests.
 */
package com.elvano.smartscale.sdk.protocol

import com.elvano.smartscale.sdk.SerialProtocol
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScaleProtocolEngineTest {
    /**
     * Expects packed hex with no separators, two digits per byte.
     */
    private fun bytes(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun eachProtocolFrameGivesItsWeight() {
        for ((protocol, frame) in FRAMES) {
            // A new engine fixed to this protocol for each frame, so one protocol's leftovers
            // cannot affect the next.
            val events = ScaleProtocolEngine(protocol).append(bytes(frame))
            assertEquals(protocol.name, 1, events.size)
            assertEquals(protocol.name, 1.25, events[0].weightKg!!, 1e-9)
            assertEquals(protocol, events[0].protocol)
        }
    }

    @Test
    fun flagsAndSignsAreRead() {
        // P00: "-" sign, flags stable|zero|overload.
        val p00 = ScaleProtocolEngine(SerialProtocol.P00).append(bytes("2D2020312E3235300B0D0A")).single()
        assertEquals(-1.25, p00.weightKg!!, 1e-9)
        // The order is stable, zero, tare, overload.
        assertEquals(listOf(true, true, false, true), listOf(p00.stable, p00.zero, p00.tare, p00.overload))
        // P01: status F means overload and not stable; flag 0x20 is tare.
        val p01 = ScaleProtocolEngine(SerialProtocol.P01).append(bytes("0102462B20312E3235306B670C030420")).single()
        assertEquals(listOf(false, false, true, true), listOf(p01.stable, p01.zero, p01.tare, p01.overload))
        // XS: the 8-byte form leaves its trailing LF as the next frame's start.
        val xs = ScaleProtocolEngine(SerialProtocol.XS)
        assertEquals(-0.125, xs.append(bytes("0A0D2D3030313235" + "0A")).single().weightKg!!, 1e-9)
    }

    @Test
    fun badChecksumsAreNotWeights() {
        // Each bad frame differs from its FRAMES entry in a single byte. The frame keeps its
        // shape, yet the check fails, so no event is produced.
        assertTrue(ScaleProtocolEngine(SerialProtocol.P01).append(bytes("0102532B20312E3235306B6718030400")).isEmpty())
        assertTrue(ScaleProtocolEngine(SerialProtocol.P02).append(bytes("022B30303132353033304503")).isEmpty())
    }

    @Test
    fun autoLocksAfterTwoFramesInARowAndThenBuildsCommands() {
        val engine = ScaleProtocolEngine()
        engine.append(bytes(FRAMES.getValue(SerialProtocol.P01) + FRAMES.getValue(SerialProtocol.P02)))
        // A P01 frame followed by a P02 frame is two frames, but not of the same protocol, so
        // nothing locks and command() stays null.
        assertNull(engine.detectedProtocol)
        assertNull(engine.command(zero = true))
        engine.append(bytes(FRAMES.getValue(SerialProtocol.P02)))
        assertEquals(SerialProtocol.P02, engine.detectedProtocol)
        // Once locked on P02, zeroing is a single byte and there is no supplemental command.
        assertArrayEquals(byteArrayOf(0xfd.toByte()), engine.command(zero = true))
        assertNull(engine.supplementalCommand(zero = true))
        // Once locked, other protocols' frames are skipped.
        assertTrue(engine.append(bytes(FRAMES.getValue(SerialProtocol.P00))).isEmpty())
        // reset() clears the lock, so AUTO detection starts over.
        engine.reset()
        assertNull(engine.detectedProtocol)
    }

    @Test
    fun protocolCommandBytes() {
        assertArrayEquals("<TAR@>".toByteArray(), ScaleProtocolEngine(SerialProtocol.XS).command(zero = false))
        assertArrayEquals(bytes("3C5A45524D3E"), ScaleProtocolEngine(SerialProtocol.P01).supplementalCommand(zero = true))
    }

    @Test
    fun splitAndNoisyInputStillFrames() {
        val engine = ScaleProtocolEngine()
        val stream = bytes("FF00" + FRAMES.getValue(SerialProtocol.P00) + "2B20" + FRAMES.getValue(SerialProtocol.P00))
        // Bytes go in one at a time, so the engine must keep partial frames between calls and skip
        // the leading FF00 noise.
        val events = stream.flatMap { engine.append(byteArrayOf(it)) }
        assertEquals(2, events.size)
        // The stray 2B20 before the second frame is dropped. rawHex is only that frame's bytes,
        // upper case and separated by spaces.
        assertEquals("2B 20 20 31 2E 32 35 30 05 0D 0A", events[1].rawHex)
    }

    private companion object {
        val FRAMES = mapOf(
            SerialProtocol.P00 to "2B2020312E323530050D0A",
            SerialProtocol.P01 to "0102532B20312E3235306B6719030400",
            SerialProtocol.P02 to "022B30303132353033314503",
            SerialProtocol.P03 to "35322E313030303D",
            SerialProtocol.XS to "0A0D20303031323530",
        )
    }
}
