/*
 * Builds the JSON envelopes (ok, code, message, data, timestamp) handed back to callers, plus
 * event objects with an event name in place of the status fields. SDK result objects are read by
 * reflection through their getters, and every data value passes through
 * SmartScaleSdkAdapter.toJsonValue before it is stored.
 */
package com.elvano.smartscale.uniapp;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

final class ResultEnvelope {
    private ResultEnvelope() {
    }

    /**
     * Success envelope with code OK, an empty message and the current time as timestamp.
     */
    static JSONObject ok(Object data) {
        return make(true, "OK", "", data);
    }

    /**
     * A null result becomes success with an empty object. All five getters must exist, and the
     * SDK's own timestamp is kept. A getter that throws, or returns a value of the wrong type,
     * yields SDK_RESULT_INVALID instead.
     */
    static JSONObject fromSdk(Object result) {
        if (result == null) {
            return ok(new JSONObject());
        }
        // SDK results are read through their getters; objects without them are wrapped as plain data.
        try {
            Method getOk = result.getClass().getMethod("getOk");
            Method getCode = result.getClass().getMethod("getCode");
            Method getMessage = result.getClass().getMethod("getMessage");
            Method getData = result.getClass().getMethod("getData");
            Method getTimestamp = result.getClass().getMethod("getTimestamp");
            return make(
                ((Boolean) getOk.invoke(result)).booleanValue(),
                String.valueOf(getCode.invoke(result)),
                String.valueOf(getMessage.invoke(result)),
                getData.invoke(result),
                ((Number) getTimestamp.invoke(result)).longValue()
            );
        } catch (NoSuchMethodException ignored) {
            return ok(result);
        } catch (Exception error) {
            return error("SDK_RESULT_INVALID", error.getMessage());
        }
    }

    static JSONObject scannerDevices(Object result) {
        JSONObject envelope = fromSdk(result);
        if (!envelope.optBoolean("ok")) {
            return envelope;
        }
        Object raw = envelope.opt("data");
        // Accepts either a bare array or an object holding a "devices" array. For example, data
        // [a,b] and data {"devices":[a,b]} both end up as {"devices":[a,b]}.
        JSONArray devices = raw instanceof JSONArray ? (JSONArray) raw : raw instanceof JSONObject ? ((JSONObject) raw).optJSONArray("devices") : null;
        if (devices == null) {
            return error("SDK_RESULT_INVALID", "Scanner device result must be an array");
        }
        JSONObject data = new JSONObject();
        try {
            data.put("devices", devices);
            // Replaces data inside the same envelope, so ok, code, message and timestamp from the
            // SDK are preserved.
            envelope.put("data", data);
            return envelope;
        } catch (Exception error) {
            return error("SDK_RESULT_INVALID", error.getMessage());
        }
    }

    /**
     * Codes are compared as strings, so a null code reads as "null". A missing or failing getCode
     * gives false.
     */
    static boolean hasCode(Object result, String expected) {
        if (result == null) {
            return false;
        }
        try {
            return expected.equals(String.valueOf(result.getClass().getMethod("getCode").invoke(result)));
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean isOk(Object result) {
        if (result == null) {
            return false;
        }
        try {
            // A null or non-Boolean getOk value throws inside the try and therefore counts as not
            // ok.
            return ((Boolean) result.getClass().getMethod("getOk").invoke(result)).booleanValue();
        } catch (Exception ignored) {
            return false;
        }
    }

    static JSONObject error(String code, String message) {
        // A null code or message is replaced with a default, so the envelope always carries both
        // fields.
        return make(false, code == null ? "SDK_ERROR" : code, message == null ? "Unknown SDK error" : message, new JSONObject());
    }

    static JSONObject event(String event, Object data) {
        JSONObject out = new JSONObject();
        try {
            out.put("event", event);
            out.put("data", SmartScaleSdkAdapter.toJsonValue(data));
            // Event time is always taken when the event is built, never from the data.
            out.put("timestamp", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        return out;
    }

    private static JSONObject make(boolean ok, String code, String message, Object data) {
        return make(ok, code, message, data, System.currentTimeMillis());
    }

    private static JSONObject make(boolean ok, String code, String message, Object data, long timestamp) {
        JSONObject out = new JSONObject();
        try {
            out.put("ok", ok);
            out.put("code", code);
            out.put("message", message);
            out.put("data", SmartScaleSdkAdapter.toJsonValue(data));
            out.put("timestamp", timestamp);
        } catch (Exception ignored) {
        }
        return out;
    }
}
