/*
 * Checks how ResultEnvelope turns SdkResult values, null and plain objects into JSON envelopes
 * with ok, code, message, timestamp and data fields. It also checks that scanner device lists are
 * normalised to data.devices, and that errors fall back to a default code and message.
 */
package com.elvano.smartscale.uniapp

import com.elvano.smartscale.sdk.SdkResult
import com.elvano.smartscale.sdk.SerialParity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResultEnvelopeTest {
    @Test
    fun sdkResultsBecomeEnvelopes() {
        val failure = SdkResult.failure<Unit>("SERIAL_OPEN_FAILED", "busy")
        val envelope = ResultEnvelope.fromSdk(failure)
        // A failure sets ok to false and keeps its code and message. The envelope reuses the
        // SdkResult's own timestamp, and data is present as JSONObject.NULL rather than left out.
        assertEquals(listOf(false, "SERIAL_OPEN_FAILED", "busy", failure.timestamp), listOf(envelope.getBoolean("ok"), envelope.getString("code"), envelope.getString("message"), envelope.getLong("timestamp")))
        assertEquals(JSONObject.NULL, envelope.get("data"))
        // List data becomes a JSON array, with the enum written by its name and the byte array as
        // a nested array of numbers.
        val success = ResultEnvelope.fromSdk(SdkResult.success(listOf(SerialParity.ODD, byteArrayOf(1, 2))))
        assertEquals("""["ODD",[1,2]]""", success.getJSONArray("data").toString())
        // Null becomes an empty object as data. A value that is not an SdkResult, such as "abc",
        // is placed as data unchanged, and isOk reports false for it.
        assertEquals("{}", ResultEnvelope.fromSdk(null).getJSONObject("data").toString())
        assertEquals("abc", ResultEnvelope.fromSdk("abc").getString("data"))
        assertTrue(ResultEnvelope.hasCode(failure, "SERIAL_OPEN_FAILED"))
        assertFalse(ResultEnvelope.isOk(failure))
        assertFalse(ResultEnvelope.isOk("abc"))
    }

    @Test
    fun scannerDevicesAcceptArrayOrObjectAndRejectOthers() {
        val devices = JSONArray().put(JSONObject().put("id", 7))
        // A bare array and an object holding devices both end up under data.devices. Other data
        // gives SDK_RESULT_INVALID, and a failure's own code passes through.
        assertEquals(7, ResultEnvelope.scannerDevices(SdkResult.success(devices)).getJSONObject("data").getJSONArray("devices").getJSONObject(0).getInt("id"))
        assertEquals(1, ResultEnvelope.scannerDevices(SdkResult.success(JSONObject().put("devices", devices))).getJSONObject("data").getJSONArray("devices").length())
        assertEquals("SDK_RESULT_INVALID", ResultEnvelope.scannerDevices(SdkResult.success("x")).getString("code"))
        assertEquals("SCANNER_FAILED", ResultEnvelope.scannerDevices(SdkResult.failure<Unit>("SCANNER_FAILED", "m")).getString("code"))
    }

    @Test
    fun errorsAlwaysCarryCodeAndMessage() {
        // With both code and message null, error falls back to SDK_ERROR and a fixed message.
        val error = ResultEnvelope.error(null, null)
        assertEquals(listOf(false, "SDK_ERROR", "Unknown SDK error"), listOf(error.getBoolean("ok"), error.getString("code"), error.getString("message")))
    }
}
