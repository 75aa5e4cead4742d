/*
 * The start: reads the JSON file named by -Dexample (devices, then calls), sets up the devices and
 * runs each call through the plugin as the uni-app host does, printing each answer and event.
 */
package com.elvano.smartscale.example

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostUsbManager::class, HostTextureView::class, HostCaptureSession::class, HostCameraDevice::class, HostSurfaceImage::class])
class SmartScaleExample {
    @Test
    fun run() {
        val sample = JSONObject(File(System.getProperty("example", "example/sample.json")).readText())
        val host = UniHost(sample.getJSONObject("devices"))
        val steps = sample.getJSONArray("calls")
        for (i in 0 until steps.length()) host.step(steps.getJSONObject(i))
    }
}
