/*
 * Lists attached input devices that pass the scanner eligibility check and, while a listener is
 * set, reports the refreshed list after device changes. Each InputDevice is matched to USB devices
 * by vendor and product ID so the HID requirement can be applied. Input-manager callbacks arrive
 * on the main thread and are debounced through one runnable, which re-runs list and notifies only
 * on success. Calling setListener(null) or release stops listening and cancels any pending
 * refresh.
 */
package com.elvano.smartscale.sdk

import android.content.Context
import android.hardware.input.InputManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.view.InputDevice

internal class ScannerDeviceEnumerator(context: Context) : InputManager.InputDeviceListener {

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val inputManager = context.getSystemService(Context.INPUT_SERVICE) as InputManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: ((ScannerDevicesChangedEvent) -> Unit)? = null
    /**
     * Tracks registration so the input-device listener is registered and unregistered only once.
     */
    private var listening = false

    private val notifyRunnable = Runnable {
        val result = list()
        // A failed enumeration is dropped silently; the listener only receives successful lists.
        if (result.ok) listener?.invoke(ScannerDevicesChangedEvent(result.data ?: emptyList()))
    }

    fun list(): SdkResult<List<ScannerDeviceInfo>> {
        return runCatching {
            InputDevice.getDeviceIds().toList()
                .mapNotNull(InputDevice::getDevice)
                .filter(::accepts)
                .map {
                    ScannerDeviceInfo(
                        id = it.id,
                        name = it.name,
                        vendorId = it.vendorId,
                        productId = it.productId,
                        external = it.isExternal,
                        keyboardType = it.keyboardType,
                    )
                }
                .sortedBy { it.name }
        }.fold(
            onSuccess = { SdkResult.success(it) },
            onFailure = { SdkResult.failure("SCANNER_ENUM_FAILED", it.message ?: "Unable to enumerate scanner devices") },
        )
    }

    fun accepts(device: InputDevice?): Boolean {
        if (device == null) return false
        // Matching uses vendor and product ID only, so two units of the same model both match and
        // either one having HID is enough. No match at all skips the HID requirement.
        val matchingUsbDevices = usbManager.deviceList.values.filter {
            it.vendorId == device.vendorId && it.productId == device.productId
        }
        return ScannerDeviceEligibility.accepts(
            isVirtual = device.isVirtual,
            isExternal = device.isExternal,
            keyboardType = device.keyboardType,
            supportsKeyboardSource = device.supportsSource(InputDevice.SOURCE_KEYBOARD),
            usbDeviceMatched = matchingUsbDevices.isNotEmpty(),
            usbHasHidInterface = matchingUsbDevices.any(::hasHidInterface),
        )
    }

    fun setListener(listener: ((ScannerDevicesChangedEvent) -> Unit)?) {
        this.listener = listener
        // Swapping one non-null listener for another only replaces the callback without
        // registering again.
        if (listener != null && !listening) {
            inputManager.registerInputDeviceListener(this, mainHandler)
            listening = true
        } else if (listener == null && listening) {
            inputManager.unregisterInputDeviceListener(this)
            mainHandler.removeCallbacks(notifyRunnable)
            listening = false
        }
    }

    fun release() = setListener(null)

    override fun onInputDeviceAdded(deviceId: Int) = notifyChanged()
    override fun onInputDeviceRemoved(deviceId: Int) = notifyChanged()
    override fun onInputDeviceChanged(deviceId: Int) = notifyChanged()

    private fun notifyChanged() {
        // Removing first restarts the 250 ms window. For example, add, change and remove events
        // 100 ms apart produce a single list call 250 ms after the last one.
        mainHandler.removeCallbacks(notifyRunnable)
        mainHandler.postDelayed(notifyRunnable, DEVICE_CHANGE_SETTLE_MS)
    }

    private fun hasHidInterface(device: UsbDevice): Boolean {
        // A device-level HID class is enough; otherwise each interface is checked, and a device
        // with zero interfaces does not count as HID.
        if (device.deviceClass == UsbConstants.USB_CLASS_HID) return true
        return (0 until device.interfaceCount).any {
            device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_HID
        }
    }

    private companion object {
        // Delay before re-enumerating after a device change, so bursts of events collapse into one.
        const val DEVICE_CHANGE_SETTLE_MS = 250L
    }
}
