/*
 * USB shadow for the example and tests: Robolectric's UsbManager shadow plus the two parts of
 * Android that the host stands in for. It keeps each connection it opens, so the device's side can
 * feed and read it, and answers a permission request as the system does once the user allows it:
 * it grants the device and sends the caller's PendingIntent with the granted extras.
 */
package com.elvano.smartscale.example

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import java.util.concurrent.ConcurrentHashMap

@Implements(UsbManager::class)
class HostUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection =
        super.openDevice(device).also { connections[device.deviceName] = it }

    @Implementation
    fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        Handler(Looper.getMainLooper()).post {
            grantPermission(device)
            pendingIntent.send(
                RuntimeEnvironment.getApplication(), 0,
                Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true),
            )
        }
    }

    companion object {
        /** The last connection opened to each device, by device name. */
        val connections = ConcurrentHashMap<String, UsbDeviceConnection>()
    }
}
