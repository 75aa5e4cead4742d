/*
 * Checks the rules under the serial and scanner jobs without any hardware: parsing of typed hex
 * commands, sorting of device nodes into transports and open routes, merging of device nodes with
 * USB host ports into one endpoint list, stty arguments and readback checks for board UARTs, and
 * the scanner eligibility test. Each test builds its input inline and asserts exact outputs, so
 * the expected lists, ids and messages fix the behaviour a change must keep.
 */
package com.elvano.smartscale.sdk

import android.view.InputDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the serial and scanner jobs: hex input, endpoint listing, board UART lines, scanner choice. */
class SerialRulesTest {
    /**
     * The 8N1, 9600 baud baseline with no flow control; the UART test makes its variants from it
     * with copy, so each variant differs only in the fields it names.
     */
    private val config = SerialConfig("node:/dev/ttyS1", 9600, 8, 1f, SerialParity.NONE, SerialFlowControl.NONE, SerialProtocol.AUTO)

    @Test
    fun hexCommandParsing() {
        // A 0x prefix, commas, mixed case and outer spaces are all accepted. Bytes keep their
        // order, and A2 and ff come back as negative signed Kotlin Bytes.
        assertArrayEquals(byteArrayOf(1, 0xa2.toByte(), 0xff.toByte()), HexCommandParser.parse(" 0x01, A2 ff ").data)
        // Input made only of separators gives no tokens and is reported as empty, not as invalid.
        assertEquals("HEX_COMMAND_EMPTY", HexCommandParser.parse(" , ").code)
        val invalid = HexCommandParser.parse("01 abc")
        assertEquals("HEX_COMMAND_INVALID", invalid.code)
        // Positions count tokens from 1, so the bad token "abc" is number 2, and the message
        // quotes it.
        assertEquals("Invalid hexadecimal byte at position 2: abc", invalid.message)
    }

    @Test
    fun deviceNodesAreClassified() {
        assertTrue(SerialEndpointResolver.acceptsDeviceNode("/dev/ttyACM0"))
        // A node name needs its number, and the ttyAMA family is refused even with one.
        assertFalse(SerialEndpointResolver.acceptsDeviceNode("/dev/ttyUSB"))
        assertFalse(SerialEndpointResolver.acceptsDeviceNode("/dev/ttyAMA0"))
        assertEquals(SerialTransportType.USB_SERIAL, SerialEndpointResolver.transportForNode("/dev/ttyUSB3"))
        assertEquals(SerialTransportType.BOARD_UART, SerialEndpointResolver.transportForNode("/dev/ttyS3"))
        assertEquals(SerialOpenRoute.USB_HOST, SerialEndpointResolver.openRoute(SerialEndpoint("usb:1:0", "a", SerialTransportType.USB_SERIAL, "/dev/bus/usb/001/002")))
        // A BOARD_UART endpoint whose path is a ttyUSB node is refused with
        // IllegalArgumentException instead of being routed.
        val wrongBoardPath = runCatching { SerialEndpointResolver.openRoute(SerialEndpoint("x", "x", SerialTransportType.BOARD_UART, "/dev/ttyUSB0")) }
        assertTrue(wrongBoardPath.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun nodesPairWithUsbPortsByIdentityThenPositionAndSortUsbFirst() {
        val nodes = listOf(
            SerialDeviceNode("/dev/ttyS1"),
            SerialDeviceNode("/dev/ttyUSB1", 10, 20),
            SerialDeviceNode("/dev/ttyUSB0"),
            SerialDeviceNode("/dev/ttyACM0"),
        )
        val ports = listOf(
            UsbHostPortDescriptor(2, "/dev/bus/usb/001/002", "B", 30, 40, 0),
            UsbHostPortDescriptor(1, "/dev/bus/usb/001/001", "A", 10, 20, 0),
            UsbHostPortDescriptor(3, "/dev/bus/usb/001/003", "C", 50, 60, 0),
        )
        // Worked case: ttyUSB1 carries 10/20, which matches port A, so these two pair by identity.
        // The other USB nodes, ACM0 then USB0, pair by position with the remaining ports B and C.
        // ttyS1 stays alone and sorts after every USB endpoint.
        val endpoints = SerialEndpointResolver.merge(nodes, ports)
        assertEquals(
            listOf("/dev/ttyACM0 - B", "/dev/ttyUSB0 - C", "/dev/ttyUSB1 - A", "/dev/ttyS1"),
            endpoints.map { it.displayName },
        )
        // A paired endpoint takes its id from the port ("usb:" plus the port's first field, then
        // ":0"). A lone node's id is "node:" plus its path.
        assertEquals(listOf("usb:2:0", "usb:3:0", "usb:1:0", "node:/dev/ttyS1"), endpoints.map { it.id })
        // One node and two ports cannot be paired by position, so each stands alone.
        val unpaired = SerialEndpointResolver.merge(listOf(SerialDeviceNode("/dev/ttyUSB0")), ports.take(2))
        // The ports come back as A then B, though they were passed as B then A.
        assertEquals(listOf("/dev/ttyUSB0", "A", "B"), unpaired.map { it.displayName })
        assertEquals("node:/dev/ttyUSB0", unpaired[0].id)
    }

    @Test
    fun boardUartSttyArgumentsAndReadback() {
        val even = config.copy(stopBits = 2f, parity = SerialParity.EVEN, dataBits = 7)
        assertEquals(
            listOf("/system/bin/stty", "-F", "/dev/ttyS1", "9600", "cs7", "cstopb", "parenb", "-parodd"),
            BoardUartLine.configureArgs("/dev/ttyS1", even).take(8),
        )
        assertTrue(runCatching { BoardUartLine.configureArgs("/dev/ttyS1", config.copy(parity = SerialParity.MARK)) }.exceptionOrNull() is BoardUartLine.ConfigFailed)

        // Null means the readback agrees, and it may span several lines.
        assertNull(BoardUartLine.verify(config, "speed 9600 baud; line = 0;\ncs8 -cstopb -parenb"))
        assertNull(BoardUartLine.verify(even, "speed 9600 baud;\ncs7 cstopb parenb -parodd"))
        // Each failing case differs in one setting only, and the message names that setting with
        // its expected value. The baud message also gives the value read back.
        assertEquals("波特率未生效：期望 9600，实际 115200", BoardUartLine.verify(config, "speed 115200 baud; cs8 -cstopb -parenb"))
        assertEquals("停止位未生效：期望 2 位", BoardUartLine.verify(even, "speed 9600 baud; cs7 -cstopb parenb"))
        assertEquals("校验位未生效：期望 EVEN", BoardUartLine.verify(even, "speed 9600 baud; cs7 cstopb -parenb"))
        assertEquals("数据位未生效：期望 cs8", BoardUartLine.verify(config, "speed 9600 baud; cs7 -cstopb -parenb"))
        assertTrue(BoardUartLine.verify(config, "stty: /dev/ttyS1: Permission denied")!!.startsWith("无法读回串口参数"))

        // Of the pairs checked, 1002/1002 and 1000/3002 are reserved, and 1000/1001 is not.
        assertTrue(BoardUartLine.isBluetoothReserved(1002, 1002))
        assertTrue(BoardUartLine.isBluetoothReserved(1000, 3002))
        assertFalse(BoardUartLine.isBluetoothReserved(1000, 1001))
    }

    @Test
    fun scannerMustBeAnExternalRealKeyboardWithHidWhenUsb() {
        val alphabetic = InputDevice.KEYBOARD_TYPE_ALPHABETIC
        assertTrue(ScannerDeviceEligibility.accepts(false, true, alphabetic, true, true, true))
        assertTrue(ScannerDeviceEligibility.accepts(false, true, alphabetic, true, false, false))
        assertFalse(ScannerDeviceEligibility.accepts(true, true, alphabetic, true, false, false))
        assertFalse(ScannerDeviceEligibility.accepts(false, false, alphabetic, true, false, false))
        assertFalse(ScannerDeviceEligibility.accepts(false, true, InputDevice.KEYBOARD_TYPE_NONE, true, false, false))
        assertFalse(ScannerDeviceEligibility.accepts(false, true, alphabetic, false, false, false))
        assertFalse(ScannerDeviceEligibility.accepts(false, true, alphabetic, true, true, false))
    }
}
