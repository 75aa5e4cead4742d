/*
 * Stand-in for the label printer SDK: lists attached USB printers (a printer-class interface) by
 * device name, the name that connect takes, and creates USB connections.
 */
package net.posprinter;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public final class POSConnect {
    public static final int DEVICE_TYPE_USB = 1;

    private static volatile Context appContext;

    private POSConnect() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static List<String> getUsbDevices(Context context) {
        List<String> names = new ArrayList<>();
        for (UsbDevice device : ((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList().values()) {
            if (printerInterface(device) >= 0) names.add(device.getDeviceName());
        }
        names.sort(null);
        return names;
    }

    public static IDeviceConnection createDevice(int type) {
        if (type != DEVICE_TYPE_USB) throw new IllegalArgumentException("Unsupported device type " + type);
        if (appContext == null) throw new IllegalStateException("POSConnect.init has not been called");
        return new UsbPrinterConnection(appContext);
    }

    static int printerInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return i;
        }
        return -1;
    }
}
