/*
 * Stand-in for the USB serial driver library (not served by any registry): a driver bound to one
 * attached USB device, with one UsbSerialPort per serial channel.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
