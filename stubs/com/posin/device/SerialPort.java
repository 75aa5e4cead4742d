/*
 * Stand-in for the board vendor's serial SDK: sets the line of a device node with stty (raw mode,
 * reads returning within a tenth of a second) and reads and writes the node as a file.
 */
package com.posin.device;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialPort implements Closeable {
    private final FileInputStream input;
    private final FileOutputStream output;

    private SerialPort(String path) throws IOException {
        input = new FileInputStream(path);
        output = new FileOutputStream(path);
    }

    public static SerialPort open(SerialPortConfiguration configuration, boolean raw) throws IOException, InterruptedException {
        SDK.requireInit();
        // raw comes first: it would reset the min/time and flow settings given after it.
        List<String> args = new ArrayList<>(Arrays.asList("stty", "-F", configuration.path));
        if (raw) args.addAll(Arrays.asList("raw", "-echo"));
        args.addAll(Arrays.asList(String.valueOf(configuration.baudRate), "cs" + configuration.dataBits,
                configuration.stopBits == 2 ? "cstopb" : "-cstopb",
                configuration.parity == 0 ? "-parenb" : "parenb",
                configuration.parity == 1 ? "parodd" : "-parodd",
                configuration.flowControl == 1 ? "crtscts" : "-crtscts",
                configuration.flowControl == 2 ? "ixon" : "-ixon",
                "clocal", "min", "0", "time", "1"));
        Process stty = new ProcessBuilder(args).redirectErrorStream(true).start();
        String output = new String(stty.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (stty.waitFor() != 0) throw new IOException("Unable to configure " + configuration.path + ": " + output);
        return new SerialPort(configuration.path);
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    @Override
    public void close() throws IOException {
        input.close();
        output.close();
    }
}
