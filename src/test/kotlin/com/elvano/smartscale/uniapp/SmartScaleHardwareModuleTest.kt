/*
 * Drives the plugin through UniHost, which calls module methods by name the way the uni-app host
 * does, on Robolectric shadows of the USB manager, texture view and camera classes. Each test
 * builds a host from a JSON description of attached devices, calls subscribe before it expects
 * events, and checks both the returned answers and what the host printed. The printed list
 * collects events and the bytes that fake devices received, and the helpers filter it by event
 * name or by device. Tests that open hardware rely on the @After release to leave no open adapter
 * for the next test.
 */
package com.elvano.smartscale.uniapp

import com.elvano.smartscale.example.HostCameraDevice
import com.elvano.smartscale.example.HostCaptureSession
import com.elvano.smartscale.example.HostSurfaceImage
import com.elvano.smartscale.example.HostTextureView
import com.elvano.smartscale.example.HostUsbManager
import com.elvano.smartscale.sdk.SdkResult
import com.elvano.smartscale.sdk.SmartScaleHardwareSdk
import com.elvano.smartscale.example.UniHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.Base64

/** Each job of the plugin, called by name as the uni-app host calls it, on shadowed hardware. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostUsbManager::class, HostTextureView::class, HostCaptureSession::class, HostCameraDevice::class, HostSurfaceImage::class])
class SmartScaleHardwareModuleTest {
    /**
     * Every JSON object the host printed, in order. Tests filter it, count it, or compare its size
     * before and after a step.
     */
    private val printed = mutableListOf<JSONObject>()
    private var host: UniHost? = null

    /**
     * The devices string describes what is attached, for example SCALE, whose USB permission
     * starts out not granted.
     */
    private fun host(devices: String) = UniHost(JSONObject(devices)) { printed += it }.also { host = it }
    /**
     * Payloads of all printed events with one name, in emit order. A payload may be a JSONObject
     * or a plain string, as printerState shows.
     */
    private fun events(name: String) = printed.filter { it.optString("event") == name }.map { it.get("data") }
    /**
     * Joins the received strings of every print for one device, so several writes can be checked
     * as one string: zero then tare gives FDFE.
     */
    private fun received(device: String) = printed.filter { it.optString("device") == device }.joinToString("") { it.getString("received") }
    /**
     * The !! makes a call that answered nothing fail the test instead of comparing a null code.
     */
    private fun code(answer: JSONObject?) = answer!!.getString("code")

    // The module's adapter is shared by every module in the process, so each test releases it.
    @After
    fun release() { host?.call("release") }

    /**
     * Opens the first USB endpoint at 9600 baud, 8 data bits, 1 stop bit, no parity. Protocol and
     * flowControl can be overridden, and the answer is returned for checks.
     */
    private fun openScale(protocol: String = "AUTO", flowControl: String = "NONE") = host!!.call("openSerial", JSONObject(
        """{"endpointId":"usb:0:0","transport":"USB_SERIAL","baudRate":9600,"dataBits":8,"stopBits":1,"parity":"NONE","flowControl":"$flowControl","protocol":"$protocol"}""",
    ))

    @Test
    fun usbScaleOpensAfterPermissionThenWeighsZeroesTaresAndCloses() {
        val host = host(SCALE)
        host.call("subscribe")
        assertEquals("usb:0:0", host.call("listSerialEndpoints")!!.getJSONArray("data").getJSONObject(0).getString("id"))
        // SCALE starts without permission, yet the open ends CONNECTED. The
        // USB_PERMISSION_REQUIRED serialState event shows that the permission step ran during the
        // open without stopping it.
        val opened = openScale()!!
        assertEquals("CONNECTED", opened.getJSONObject("data").getString("state"))
        assertTrue(events("serialState").any { (it as JSONObject).optString("errorCode") == "USB_PERMISSION_REQUIRED" })

        // P00 is one 11-byte frame. Sending it twice under AUTO gives two weight events of 1.25
        // kg, and 22 serialRaw events for the 22 bytes.
        host.scaleSends(P00 + P00)
        val weights = events("weight").map { it as JSONObject }
        assertEquals(listOf(1.25, 1.25), weights.map { it.getDouble("weightKg") })
        assertEquals("P00", weights[0].getString("protocol"))
        assertEquals(22, events("serialRaw").size)
        // Once AUTO has recognised the frames, the serial state reports the protocol it found.
        assertEquals("P00", host.call("getSerialState")!!.getJSONObject("data").getString("detectedProtocol"))

        host.call("zero")
        host.call("tare")
        // Zero and tare each write to the scale, and together the scale receives FDFE.
        assertEquals("FDFE", received("scale"))
        host.call("closeSerial")
        assertEquals("DISCONNECTED", host.call("getSerialState")!!.getJSONObject("data").getString("state"))
    }

    @Test
    fun openSerialRejectsFlowControlAndPermissionNeedsAnEndpoint() {
        val host = host(SCALE)
        // RTS_CTS flow control is refused with SERIAL_CONFIG_UNSUPPORTED.
        assertEquals("SERIAL_CONFIG_UNSUPPORTED", code(openScale(flowControl = "RTS_CTS")))
        // A permission request needs an endpointId. With one, the first request answers OK, and a
        // repeat still answers OK, with a message saying the grant already exists.
        assertEquals("ENDPOINT_ID_REQUIRED", code(host.call("requestUsbSerialPermission")))
        assertEquals("OK", code(host.call("requestUsbSerialPermission", JSONObject().put("endpointId", "usb:0:0"))))
        assertEquals("USB serial permission already granted", host.call("requestUsbSerialPermission", JSONObject().put("endpointId", "usb:0:0"))!!.getString("message"))
    }

    @Test
    fun hexCommandsAreSentOrRejected() {
        val host = host(SCALE)
        openScale("P01")
        // A 0x prefix and comma or space separators are accepted, so "0x1B, 40" sends 1B40. Blank
        // input and non-hex digits are refused, so only the first command reaches the scale.
        assertEquals("OK", code(host.call("sendHexCommand", JSONObject().put("command", "0x1B, 40"))))
        assertEquals("HEX_COMMAND_EMPTY", code(host.call("sendHexCommand", JSONObject().put("command", " "))))
        assertEquals("HEX_COMMAND_INVALID", code(host.call("sendHexCommand", JSONObject().put("command", "1B zz"))))
        assertEquals("1B40", received("scale"))
    }

    @Test
    fun cameraPreviewStartsCapturesAndStopsThenCapturesStandalone() {
        // Two cameras with permission granted. Their facing values come back as lensFacing, so
        // front is listed as FRONT.
        val host = host("""{"cameraPermission":true,"cameras":[{"id":"0","facing":"back"},{"id":"1","facing":"front"}]}""")
        host.call("subscribe")
        val cameras = host.call("listCameras")!!.getJSONArray("data")
        assertEquals("FRONT", cameras.getJSONObject(1).getString("lensFacing"))
        // Capturing needs a running preview, and none is open yet.
        assertEquals("CAMERA_NOT_PREVIEWING", code(host.call("capturePhoto")))
        val bounds = JSONObject("""{"left":0,"top":0,"width":320,"height":240}""")
        // The open answers OPENING at once. The events then show OPENING followed by PREVIEWING,
        // and the state getter returns the plain string.
        assertEquals("OPENING", host.call("openCameraPreview", JSONObject().put("cameraId", "0").put("bounds", bounds))!!.getJSONObject("data").getString("state"))
        assertEquals(listOf("OPENING", "PREVIEWING"), events("cameraState").map { (it as JSONObject).getString("state") })
        assertEquals("PREVIEWING", host.call("getCameraState")!!.getString("data"))
        // A camera attached during the preview: listing leaves the preview live, so capture still works.
        host.addCamera(JSONObject().put("id", "2"))
        assertEquals("OK", code(host.call("listCameras")))
        // waitMs lets this call wait up to 8 s for its answer. The photo matches the 320x240
        // bounds, and the base64 data decodes to the same bytes as the saved file.
        val shot = host.call("capturePhoto", JSONObject().put("includeBase64", true), waitMs = 8000)!!.getJSONObject("data")
        assertEquals(listOf(320, 240), listOf(shot.getInt("width"), shot.getInt("height")))
        assertTrue(Base64.getDecoder().decode(shot.getString("base64")).contentEquals(File(shot.getString("filePath")).readBytes()))
        // After the preview stops, a standalone capture on camera 1 answers OK within 30 s and
        // leaves the camera state STOPPED.
        assertEquals("STOPPED", host.call("stopCameraPreview")!!.getString("data"))
        assertEquals("OK", code(host.call("capturePhotoStandalone", JSONObject().put("cameraId", "1"), waitMs = 30000)))
        assertEquals("STOPPED", host.call("getCameraState")!!.getString("data"))
    }

    @Test
    fun cameraPreviewNeedsCameraIdAndBounds() {
        val host = host("{}")
        // The parameters are checked in order: cameraId first, then bounds. On update, a width of
        // 0 also counts as missing bounds.
        assertEquals("CAMERA_ID_REQUIRED", code(host.call("openCameraPreview")))
        assertEquals("CAMERA_PREVIEW_BOUNDS_REQUIRED", code(host.call("openCameraPreview", JSONObject().put("cameraId", "0"))))
        assertEquals("CAMERA_PREVIEW_BOUNDS_REQUIRED", code(host.call("updateCameraPreviewBounds", JSONObject().put("bounds", JSONObject().put("width", 0)))))
    }

    @Test
    fun printerConnectsPrintsTspleAndDisconnects() {
        val host = host(PRINTER)
        host.call("subscribe")
        // The id from the list is the value that connectPrinter takes as deviceId.
        val id = host.call("listPrinters")!!.getJSONArray("data").getJSONObject(0).getString("id")
        assertEquals("CONNECTED", host.call("connectPrinter", JSONObject().put("deviceId", id))!!.getString("data"))
        host.call("printTestPage")
        val tspl = received("printer")
        // The test page is TSPL: a 60 by 40 mm SIZE line first, the title TEXT line inside, and
        // PRINT 1 last, each line ending in CRLF.
        assertTrue(tspl, tspl.startsWith("SIZE 60.0 mm,40.0 mm\r\n") && tspl.contains("TEXT 20,65,\"3\",0,1,1,\"SmartScale SDK\"") && tspl.endsWith("PRINT 1\r\n"))
        assertEquals("CONNECTED", host.call("getPrinterState")!!.getString("data"))
        host.call("disconnectPrinter")
        // printerState events carry plain strings, so the list compares directly with CONNECTED
        // then DISCONNECTED.
        assertEquals(listOf("CONNECTED", "DISCONNECTED"), events("printerState"))
    }

    @Test
    fun scannerIsListedWhenAddedAndReadsBarcodesOnlyWhileCapturing() {
        val host = host(SCANNER)
        host.call("subscribe")
        // No scanner is attached at first. Attaching one emits exactly one scannerDevicesChanged
        // event, and the list then holds one device.
        assertEquals(0, host.call("listScannerDevices")!!.getJSONObject("data").getJSONArray("devices").length())
        host.attachScanner()
        assertEquals("Barcode Scanner", (events("scannerDevicesChanged").single() as JSONObject).getJSONArray("devices").getJSONObject(0).getString("name"))
        assertEquals(1, host.call("listScannerDevices")!!.getJSONObject("data").getJSONArray("devices").length())
        // A scan before capture is enabled produces no barcode event. After enabling, scan returns
        // true and exactly one barcode event carries the value.
        host.scan("111")
        assertTrue(events("barcode").isEmpty())
        host.call("setScannerCaptureEnabled", JSONObject().put("enabled", true))
        assertTrue(host.scan("6901234567892"))
        assertEquals("6901234567892", (events("barcode").single() as JSONObject).getString("value"))
        assertEquals("OK", code(host.call("resetScanner")))
    }

    @Test
    fun destroyedPageNoLongerCapturesKeysOrSendsEvents() {
        val host = host(SCANNER)
        host.call("subscribe")
        host.attachScanner()
        host.call("setScannerCaptureEnabled", JSONObject().put("enabled", true))
        // After destroy, scan returns false and nothing more is printed. Key capture and events
        // therefore both end with the page.
        host.destroy()
        val before = printed.size
        assertFalse(host.scan("6901234567892"))
        assertEquals(emptyList<JSONObject>(), printed.drop(before))
        // The destroyed module's worker is gone; a new page's module releases the shared adapter.
        host("{}")
    }

    @Test
    fun callsAfterReleaseFailAndReleaseRepeats() {
        val otherPage = host(SCALE).apply { call("subscribe") }
        // This host is built directly rather than through host(), so the @After step releases
        // otherPage, not this one.
        val host = UniHost(JSONObject()) { printed += it }
        assertEquals("OK", code(host.call("release")))
        // After release, a call answers SDK_ERROR with a released message. A second release still
        // answers OK.
        val after = host.call("getSerialState")!!
        assertEquals("SDK_ERROR", code(after))
        assertEquals("Module has been released", after.getString("message"))
        assertEquals("OK", code(host.call("release")))
        // Below the module, the released SDK answers SDK_RELEASED itself.
        val sdk = SmartScaleHardwareSdk(host.activity).apply { release() }
        assertEquals("SDK_RELEASED", sdk.listSerialEndpoints().code)
        var permission: SdkResult<Unit>? = null
        // The callback has run by the time the call returns, because permission is read on the
        // next line.
        sdk.requestUsbSerialPermission("usb:0:0") { permission = it }
        assertEquals("SDK_RELEASED", permission!!.code)
        // Another page subscribes again, to the adapter made after the release, and gets events.
        otherPage.call("subscribe")
        // openScale and the frame go through otherPage, the host held in the field. One frame
        // gives one weight event, which shows that the new subscription receives events.
        openScale()
        otherPage.scaleSends(P00)
        assertEquals(1, events("weight").size)
    }

    @Test
    fun reflectionFailuresMapToTheirCodes() {
        // errorEnvelope is private and static, so the test reaches it by reflection and invokes it
        // with a null receiver.
        val errorEnvelope = SmartScaleHardwareModule::class.java.getDeclaredMethod("errorEnvelope", Throwable::class.java).apply { isAccessible = true }
        // Each cause is wrapped in InvocationTargetException, as a reflective call would throw it.
        // The codes show that the mapping reads the cause: a missing class gives
        // SDK_NOT_INSTALLED, a missing method gives SDK_API_MISMATCH, and anything else gives
        // SDK_ERROR.
        fun mapped(error: Throwable) = (errorEnvelope.invoke(null, InvocationTargetException(error)) as JSONObject).getString("code")
        assertEquals("SDK_NOT_INSTALLED", mapped(ClassNotFoundException("x")))
        assertEquals("SDK_API_MISMATCH", mapped(NoSuchMethodException("x")))
        assertEquals("SDK_ERROR", mapped(IllegalStateException("x")))
    }

    private companion object {
        /**
         * Vendor 6790 is 0x1A86 and product 29987 is 0x7523, an entry in the stub prober's default
         * table, so the scale is found as a CH34x serial adapter.
         */
        const val SCALE = """{"scale":{"name":"/dev/bus/usb/001/002","vendorId":6790,"productId":29987,"permission":false}}"""
        /**
         * Unlike the scale, the printer's permission is already granted, so connecting needs no
         * grant step.
         */
        const val PRINTER = """{"printer":{"name":"/dev/bus/usb/001/003","vendorId":4070,"productId":33054,"permission":true}}"""
        const val SCANNER = """{"scanner":{"id":7,"name":"Barcode Scanner","vendorId":1155,"productId":22304}}"""
        /**
         * One 11-byte scale frame written as hex. Under P00 the module reads it as 1.25 kg.
         */
        const val P00 = "2B2020312E323530050D0A"
    }
}
