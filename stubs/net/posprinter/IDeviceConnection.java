/*
 * Stand-in for the label printer SDK: one connection to a printer.
 */
package net.posprinter;

import java.io.IOException;

public interface IDeviceConnection {
    void connect(String info, IConnectListener listener);

    void sendData(byte[] data) throws IOException;

    void close();
}
