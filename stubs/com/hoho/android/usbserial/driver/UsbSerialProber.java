/*
 * Stand-in for the USB serial driver library: finds the attached USB devices that a ProbeTable
 * knows and creates their drivers.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private final ProbeTable table;

    public UsbSerialProber(ProbeTable table) {
        this.table = table;
    }

    /**
     * This stub's default prober knows only two CH34x product ids, while the library's default
     * table covers many more chips and CDC ACM devices.
     */
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(new ProbeTable()
                .addProduct(0x1A86, 0x7523, Ch34xSerialDriver.class)
                .addProduct(0x1A86, 0x5523, Ch34xSerialDriver.class));
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            Class<? extends UsbSerialDriver> type = table.findDriver(device.getVendorId(), device.getProductId());
            if (type == null) continue;
            try {
                drivers.add(type.getConstructor(UsbDevice.class).newInstance(device));
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot create " + type.getName(), error);
            }
        }
        return drivers;
    }
}
