/*
 * Turns key-down events into BarcodeEvent callbacks. handleKeyEvent drops anything but ACTION_DOWN
 * and hands off to handleKey, which adds printable characters to one shared buffer and sends it to
 * listener on Enter.
 */
package com.elvano.smartscale.sdk

import android.view.KeyEvent

/**
 * Assembles Android keyboard-wedge key events into barcode/QR payloads.
 * Printable units are buffered until Enter/Numpad Enter completes one scan and
 * arrival timing is ignored.
 */
class BarcodeScanner {
    private val buffer = StringBuilder()
    var listener: ((BarcodeEvent) -> Unit)? = null

    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return handleKey(event.keyCode, event.unicodeChar)
    }

    internal fun handleKey(keyCode: Int, unicodeChar: Int, timestamp: Long = System.currentTimeMillis()): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                // An Enter with an empty buffer returns false, so the key is not consumed and no
                // empty event fires.
                if (buffer.isEmpty()) return false
                val value = buffer.toString()
                // The buffer is cleared before the listener runs, so keys handled during the
                // callback start a new scan.
                buffer.clear()
                listener?.invoke(BarcodeEvent(value, value.length, timestamp))
                true
            }
            else -> {
                // Keys whose unicodeChar is zero or negative are neither buffered nor consumed.
                if (unicodeChar <= 0) return false
                buffer.append(unicodeChar.toChar())
                true
            }
        }
    }

    fun reset() = buffer.clear()
}
