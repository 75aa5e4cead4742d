/*
 * Stand-in for the USB serial driver library: a CH340/CH341 adapter with one port. The port
 * claims the device's interface, sets the line through the chip's vendor control requests,
 * writes with bulkTransfer on the bulk OUT endpoint and reads through a UsbRequest on the bulk IN
 * endpoint, one byte a request.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class Ch34xSerialDriver implements UsbSerialDriver {
    private static final int REQUEST_TYPE_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    private static final int REQUEST_WRITE_REGISTERS = 0x9A;
    private static final int REQUEST_MODEM_CONTROL = 0xA4;
    private static final int REGISTER_BAUD = 0x1312;
    private static final int REGISTER_LINE = 0x2518;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = Collections.singletonList(new Port());

    public Ch34xSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    private final class Port implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint writeEndpoint;
        private UsbRequest readRequest;
        private boolean dtr;
        private boolean rts;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) throw new IOException("Port is already open");
            // This stub claims only interface 0 and sends no chip initialisation. The library's
            // CH34x port claims every interface and runs the chip's init sequence when it opens.
            UsbInterface candidate = device.getInterface(0);
            if (!connection.claimInterface(candidate, true)) throw new IOException("Unable to claim USB interface");
            UsbEndpoint readEndpoint = null;
            for (int i = 0; i < candidate.getEndpointCount(); i++) {
                UsbEndpoint endpoint = candidate.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) readEndpoint = endpoint;
                else writeEndpoint = endpoint;
            }
            if (readEndpoint == null || writeEndpoint == null) throw new IOException("USB interface has no bulk endpoints");
            readRequest = new UsbRequest();
            if (!readRequest.initialize(connection, readEndpoint)) throw new IOException("Unable to start USB reads");
            this.connection = connection;
            usbInterface = candidate;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Baud divisor as the chip takes it: a 1532620800 / baud factor scaled into 16 bits.
            long factor = 1532620800L / baudRate;
            int divisor = 3;
            while (factor > 0xfff0 && divisor > 0) {
                factor >>= 3;
                divisor--;
            }
            control(REQUEST_WRITE_REGISTERS, REGISTER_BAUD, (int) ((0x10000 - factor) & 0xff00) | divisor);
            int line = 0xC0 | (dataBits - 5) | (stopBits == STOPBITS_2 ? 0x04 : 0);
            if (parity != PARITY_NONE) line |= 0x08 | ((parity - 1) << 4);
            control(REQUEST_WRITE_REGISTERS, REGISTER_LINE, line);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            control(REQUEST_MODEM_CONTROL, ~((dtr ? 0x20 : 0) | (rts ? 0x40 : 0)) & 0xffff, 0);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            control(REQUEST_MODEM_CONTROL, ~((dtr ? 0x20 : 0) | (rts ? 0x40 : 0)) & 0xffff, 0);
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            UsbRequest request = readRequest;
            if (request == null) throw new IOException("Port is not open");
            // This stub reads at most one byte per call, whereas the library's read fills up to
            // dest.length bytes.
            ByteBuffer buffer = ByteBuffer.wrap(dest, 0, 1);
            if (!request.queue(buffer)) return 0;
            try {
                connection.requestWait(timeout);
            } catch (TimeoutException timedOut) {
                request.cancel();
                return 0;
            }
            return buffer.position();
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            UsbDeviceConnection current = connection;
            if (current == null) throw new IOException("Port is not open");
            int written = current.bulkTransfer(writeEndpoint, src, src.length, timeout);
            if (written < src.length) throw new IOException("USB write failed after " + Math.max(written, 0) + " bytes");
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection current = connection;
            if (current == null) throw new IOException("Port is not open");
            connection = null;
            readRequest.close();
            readRequest = null;
            current.releaseInterface(usbInterface);
            current.close();
        }

        private void control(int request, int value, int index) throws IOException {
            UsbDeviceConnection current = connection;
            if (current == null) throw new IOException("Port is not open");
            if (current.controlTransfer(REQUEST_TYPE_OUT, request, value, index, null, 0, 1000) < 0) {
                throw new IOException("USB control request 0x" + Integer.toHexString(request) + " failed");
            }
        }
    }
}
