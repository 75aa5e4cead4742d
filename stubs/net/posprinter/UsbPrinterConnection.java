/*
 * Stand-in for the label printer SDK: a USB printer connection that claims the printer-class
 * interface and sends data with bulkTransfer on its bulk OUT endpoint.
 */
package net.posprinter;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

final class UsbPrinterConnection implements IDeviceConnection {
    private final UsbManager manager;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;

    UsbPrinterConnection(Context context) {
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public void connect(String info, IConnectListener listener) {
        UsbDevice device = manager.getDeviceList().get(info);
        int index = device == null ? -1 : POSConnect.printerInterface(device);
        if (index < 0) { listener.onStatus(-1, info, "USB printer not found: " + info); return; }
        if (!manager.hasPermission(device)) { listener.onStatus(-1, info, "USB permission is required for " + info); return; }
        UsbInterface candidate = device.getInterface(index);
        UsbEndpoint out = null;
        for (int i = 0; i < candidate.getEndpointCount(); i++) {
            UsbEndpoint endpoint = candidate.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) out = endpoint;
        }
        UsbDeviceConnection opened = out == null ? null : manager.openDevice(device);
        if (opened == null || !opened.claimInterface(candidate, true)) {
            if (opened != null) opened.close();
            listener.onStatus(-1, info, "Unable to open USB printer " + info);
            return;
        }
        connection = opened;
        usbInterface = candidate;
        outEndpoint = out;
        listener.onStatus(0, info, "Connected");
    }

    @Override
    public void sendData(byte[] data) throws IOException {
        UsbDeviceConnection current = connection;
        if (current == null) throw new IOException("Printer is not connected");
        if (current.bulkTransfer(outEndpoint, data, data.length, 3000) < data.length) throw new IOException("USB printer write failed");
    }

    @Override
    public void close() {
        UsbDeviceConnection current = connection;
        connection = null;
        if (current == null) return;
        current.releaseInterface(usbInterface);
        current.close();
    }
}
