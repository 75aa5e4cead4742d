/*
 * Manages a single printer connection through POSConnect. It lists USB printers, opens a USB
 * device, follows the connect callback to track its state, and sends a TSPL test label. The
 * library is initialised lazily before the first enumeration or connect. Printing needs both a
 * stored connection and the CONNECTED state, so callers must wait for connect's callback before
 * calling printTestPage.
 */
package com.elvano.smartscale.sdk

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.posprinter.IDeviceConnection
import net.posprinter.POSConnect
import net.posprinter.TSPLPrinter

internal class PrinterController(private val context: Context) {
    private var connection: IDeviceConnection? = null
    var state: PrinterState = PrinterState.DISCONNECTED
        private set
    private var initialized = false

    fun list(): SdkResult<List<PrinterDeviceInfo>> {
        return runCatching {
            init()
            val usb = POSConnect.getUsbDevices(context).map { PrinterDeviceInfo(it, it) }
            SdkResult.success(usb)
        }.getOrElse {
            SdkResult.failure("PRINTER_ENUM_FAILED", it.message ?: "Unable to enumerate USB printers")
        }
    }

    fun connect(id: String, callback: (SdkResult<PrinterState>) -> Unit) {
        runCatching {
            init()
            // Closes any earlier connection first, so at most one device is held at a time.
            disconnect()
            state = PrinterState.CONNECTING
            val device = POSConnect.createDevice(POSConnect.DEVICE_TYPE_USB)
            device.connect(id) { code, _, msg ->
                when (code) {
                    0 -> {
                        state = PrinterState.CONNECTED
                        callback(SdkResult.success(state))
                    }
                    -1, 4 -> {
                        state = PrinterState.ERROR
                        callback(SdkResult.failure("PRINTER_CONNECT_FAILED", msg ?: "Printer connection failed"))
                    }
                }
            }
            // Stored as soon as connecting starts, before the result is known; printTestPage's
            // state check keeps it unused until code 0 arrives.
            connection = device
        }.onFailure {
            state = PrinterState.ERROR
            callback(SdkResult.failure("PRINTER_CONNECT_FAILED", it.message ?: "Printer connection failed"))
        }
    }

    fun disconnect(): SdkResult<Unit> {
        // Close failures are swallowed, so disconnect always resets to DISCONNECTED and reports
        // success.
        runCatching { connection?.close() }
        connection = null
        state = PrinterState.DISCONNECTED
        return SdkResult.success()
    }

    fun printTestPage(): SdkResult<Unit> {
        val conn = connection ?: return SdkResult.failure("PRINTER_NOT_CONNECTED", "Printer is not connected")
        if (state != PrinterState.CONNECTED) return SdkResult.failure("PRINTER_NOT_CONNECTED", "Printer is not connected")
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        return runCatching {
            TSPLPrinter(conn)
                .sizeMm(60.0, 40.0)
                .gapMm(2.0, 0.0)
                .codePage("UTF-8")
                .cls()
                .text(20, 20, "TSS24.BF2", 0, 1, 1, "智能秤硬件测试")
                .text(20, 65, "3", 0, 1, 1, "SmartScale SDK")
                .text(20, 100, "3", 0, 1, 1, "1234567890")
                .text(20, 135, "3", 0, 1, 1, time)
                .print(1)
            // Success only means the command chain ran without throwing; it does not confirm that
            // a label was printed.
            SdkResult.success<Unit>(message = "TSPL command sent; physical output requires hardware verification")
        }.getOrElse {
            SdkResult.failure("PRINTER_SEND_FAILED", it.message ?: "Unable to send TSPL command")
        }
    }

    fun release() {
        disconnect()
    }

    private fun init() {
        // The flag means POSConnect.init runs at most once per controller, always with the
        // application context.
        if (!initialized) {
            POSConnect.init(context.applicationContext)
            initialized = true
        }
    }
}
