/*
 * The uni-app host's part, under Robolectric: an Activity, a host instance whose context is that
 * Activity, and the real SmartScaleHardwareModule, whose @UniJSMethod methods it calls by name
 * with a JSON params object and a callback, on the main thread where the annotation says so and
 * on a JS thread otherwise. The hardware is plain shadow state set up from a JSON description.
 * Every line it prints is an answer or event from the module, or bytes the module sent a device.
 */
package com.elvano.smartscale.example

import android.Manifest
import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.hardware.input.InputManager
import android.hardware.input.InputManagerGlobal
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.impl.MetadataHolderService
import com.elvano.smartscale.uniapp.SmartScaleHardwareModule
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniSDKInstance
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class UniHost(devices: JSONObject, private val print: (JSONObject) -> Unit = { println(it) }) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val module = SmartScaleHardwareModule().apply { mUniSDKInstance = UniSDKInstance { activity } }
    private val usbManager = activity.getSystemService(UsbManager::class.java)
    private val jsThread = Executors.newSingleThreadExecutor()
    private val pending = ConcurrentLinkedQueue<JSONObject>()
    private val usbDevices = mutableMapOf<String, UsbDevice>()
    private val scanner = devices.optJSONObject("scanner")
    private var scannerDevice: InputDevice? = null
    private val streams = streamConfigurations()

    init {
        // An app's merged manifest names camera-camera2 as CameraX's implementation on this
        // service, where CameraX looks each time its provider is made again.
        shadowOf(activity.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = activity.packageName
            name = MetadataHolderService::class.java.name
            metaData = Bundle().apply { putString("$name.DEFAULT_CONFIG_PROVIDER", Camera2Config.DefaultProvider::class.java.name) }
        })
        if (devices.optBoolean("vendorSerialSdk")) {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.posin.device" })
        }
        if (devices.optBoolean("cameraPermission")) {
            shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        }
        devices.optJSONObject("scale")?.let { addUsb("scale", it, UsbConstants.USB_CLASS_VENDOR_SPEC) }
        devices.optJSONObject("printer")?.let { addUsb("printer", it, UsbConstants.USB_CLASS_PRINTER) }
        val cameras = devices.optJSONArray("cameras") ?: JSONArray()
        for (i in 0 until cameras.length()) addCamera(cameras.getJSONObject(i))
    }

    /** A camera (`id`, `facing`) is attached to the system. */
    fun addCamera(camera: JSONObject) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val facing = if (camera.optString("facing") == "front") CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams)
        shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera(camera.getString("id"), characteristics)
    }

    /** 320x240 outputs in the private, YUV and JPEG formats (the map's own HAL numbers), at 30 fps. */
    private fun streamConfigurations(): StreamConfigurationMap {
        val formats = intArrayOf(0x22, 0x23, 0x21)
        val outputs = formats.map { StreamConfiguration(it, 320, 240, false) }.toTypedArray()
        val durations = formats.map { StreamConfigurationDuration(it, 320, 240, 33_333_333L) }.toTypedArray()
        val stalls = formats.map { StreamConfigurationDuration(it, 320, 240, 0L) }.toTypedArray()
        return StreamConfigurationMap(outputs, durations, stalls, null, null, null, null, null, null, null, null, null, null, null, null, null, null, true)
    }

    private fun addUsb(role: String, spec: JSONObject, interfaceClass: Int) {
        val usbInterface = UsbInterface(0, 0, role, interfaceClass, 0, 0).apply {
            setEndpoints(arrayOf(
                UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            ))
        }
        val configuration = UsbConfiguration(1, role, 0x80, 50).apply { setInterfaces(arrayOf(usbInterface)) }
        val device = UsbDevice.Builder(
            spec.getString("name"), spec.getInt("vendorId"), spec.getInt("productId"), 0, 0, 0,
            role, role, "1.0", arrayOf(configuration), "0001", false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "0001" })
        usbDevices[role] = device
        shadowOf(usbManager).addOrUpdateUsbDevice(device, spec.optBoolean("permission"))
    }

    /** Calls a plugin method as the host does and pumps the main looper until it answers. */
    fun call(method: String, params: JSONObject = JSONObject(), waitMs: Long = 3000): JSONObject? {
        val target = SmartScaleHardwareModule::class.java.getMethod(method, JSONObject::class.java, UniJSCallback::class.java)
        val answers = ConcurrentLinkedQueue<Any>()
        val late = AtomicBoolean(false)
        val callback = object : UniJSCallback {
            // An answer after the wait is printed when it comes, marked late.
            override fun invoke(data: Any) { if (late.get()) pending.add(JSONObject().put("answer", method).put("late", true).put("result", data)) else answers.add(data) }
            override fun invokeAndKeepAlive(data: Any) {
                if ((data as JSONObject).has("event")) pending.add(data) else answers.add(data)
            }
        }
        if (target.getAnnotation(UniJSMethod::class.java).uiThread) target.invoke(module, params, callback)
        else jsThread.execute { target.invoke(module, params, callback) }
        pump(waitMs) { answers.isNotEmpty() }
        late.set(true)
        val answer = answers.poll() as JSONObject?
        print(JSONObject().put("answer", method).put("result", answer ?: JSONObject.NULL))
        pump(300)
        return answer
    }

    /** The scale sends bytes over its USB connection. */
    fun scaleSends(hex: String) {
        val connection = HostUsbManager.connections[usbDevices.getValue("scale").deviceName]
        shadowOf(connection).writeIncomingData(bytes(hex))
        pump(1200)
    }

    private fun bytes(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** A scale wired to a board UART sends bytes through the other end of its pseudo-terminal. */
    fun uartSends(path: String, hex: String) {
        File(path).appendBytes(bytes(hex))
        pump(1200)
    }

    /** The scanner is plugged in: the input system adds it and tells its listeners. */
    fun attachScanner() {
        val spec = scanner ?: return
        val device = InputDevice.Builder().setId(spec.getInt("id")).setName(spec.getString("name"))
            .setVendorId(spec.getInt("vendorId")).setProductId(spec.getInt("productId")).setExternal(true)
            .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build()
        scannerDevice = device
        shadowOf(activity.getSystemService(InputManager::class.java)).addInputDevice(device)
        val global = InputManagerGlobal.getInstance()
        val listeners = InputManagerGlobal::class.java.getDeclaredField("mInputDeviceListeners").apply { isAccessible = true }.get(global)
        val notify = InputManagerGlobal::class.java.getDeclaredMethod("sendMessageToInputDeviceListenersLocked", Int::class.java, Int::class.java)
        synchronized(listeners) { notify.apply { isAccessible = true }.invoke(global, 1, device.id) }
        pump(600)
    }

    /** The attached scanner types the code and Enter into the focused window; true if the window consumed a key. */
    fun scan(text: String): Boolean {
        val id = scanner?.getInt("id") ?: 0
        val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()).toList() +
            listOf(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER), KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        val consumed = events.map { event ->
            val now = SystemClock.uptimeMillis()
            val typed = KeyEvent(now, now, event.action, event.keyCode, 0, event.metaState, id, 0)
            shadowOf(typed).setDevice(scannerDevice)
            activity.window.decorView.dispatchKeyEvent(typed)
        }
        pump(500)
        return consumed.any { it }
    }

    /** The page closes: the host calls the module's onDestroy on the main thread. */
    fun destroy() {
        module.onDestroy()
        pump(300)
    }

    /** Runs the main looper, printing events and device bytes, until done() or waitMs passes. */
    fun pump(waitMs: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
            drain()
            if (done()) return
        }
    }

    private fun drain() {
        while (true) print(pending.poll() ?: break)
        for ((role, device) in usbDevices) {
            val connection = HostUsbManager.connections[device.deviceName] ?: continue
            // The connection has no outgoing stream until the module's worker claims its interface.
            if (ReflectionHelpers.getField<Any?>(shadowOf(connection), "outgoingDataPipedInputStream") == null) continue
            val stream = shadowOf(connection).outgoingDataStream
            val bytes = ByteArray(stream.available()).also { stream.read(it) }
            if (bytes.isEmpty()) continue
            val received = if (role == "printer") String(bytes) else bytes.joinToString("") { "%02X".format(it) }
            print(JSONObject().put("device", role).put("received", received))
        }
    }

    /** Runs one step of a sample file: a plugin call or something the hardware does. */
    fun step(step: JSONObject) {
        when {
            step.has("method") -> call(step.getString("method"), step.optJSONObject("params") ?: JSONObject(), step.optLong("waitMs", 3000))
            step.has("scale") -> scaleSends(step.getString("scale"))
            step.has("uart") -> uartSends(step.getString("uart"), step.getString("hex"))
            step.has("scan") -> scan(step.getString("scan"))
            step.has("attach") -> attachScanner()
            step.has("destroy") -> destroy()
        }
    }
}
