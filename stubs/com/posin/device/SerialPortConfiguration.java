/*
 * Stand-in for the board vendor's serial SDK: the line settings for one port. parity is 0 none,
 * 1 odd, 2 even; stopBits 1, 2, or 3 for 1.5; flowControl 0 none, 1 RTS/CTS, 2 XON/XOFF.
 */
package com.posin.device;

public class SerialPortConfiguration {
    public final String path;
    public final int baudRate;
    public final int dataBits;
    public final int parity;
    public final int stopBits;
    public final int flowControl;

    public SerialPortConfiguration(String path, int baudRate, int dataBits, int parity, int stopBits, int flowControl) {
        this.path = path;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.parity = parity;
        this.stopBits = stopBits;
        this.flowControl = flowControl;
    }
}
