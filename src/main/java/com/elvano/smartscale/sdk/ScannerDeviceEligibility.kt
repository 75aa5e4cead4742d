/*
 * Decides whether an input device counts as a scanner. It must be non-virtual, external and
 * keyboard-capable. If a USB device matches it, that USB device must also expose HID.
 */
package com.elvano.smartscale.sdk

import android.view.InputDevice

internal object ScannerDeviceEligibility {
    fun accepts(
        isVirtual: Boolean,
        isExternal: Boolean,
        keyboardType: Int,
        supportsKeyboardSource: Boolean,
        usbDeviceMatched: Boolean,
        usbHasHidInterface: Boolean,
    ): Boolean {
        if (isVirtual ||
            !isExternal ||
            keyboardType == InputDevice.KEYBOARD_TYPE_NONE ||
            !supportsKeyboardSource
        ) {
            return false
        }
        return !usbDeviceMatched || usbHasHidInterface
    }
}
