/*
 * Stand-in for the board vendor's serial SDK: lists the serial device nodes present under /dev.
 */
package com.posin.device;

import java.io.File;
import java.util.Arrays;

public class SerialPortFinder {
    public static SerialPortFinder newInstance() {
        return new SerialPortFinder();
    }

    public String[] getAllDevicesPath() {
        File[] nodes = new File("/dev").listFiles((dir, name) -> name.matches("tty(S|USB|ACM)\\d+"));
        if (nodes == null) return new String[0];
        return Arrays.stream(nodes).map(File::getAbsolutePath).sorted().toArray(String[]::new);
    }
}
