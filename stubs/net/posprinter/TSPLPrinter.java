/*
 * Stand-in for the label printer SDK: builds TSPL commands, one line each, and sends each over the
 * connection as it is called.
 */
package net.posprinter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class TSPLPrinter {
    private final IDeviceConnection connection;

    public TSPLPrinter(IDeviceConnection connection) {
        this.connection = connection;
    }

    public TSPLPrinter sizeMm(double width, double height) {
        return send("SIZE " + width + " mm," + height + " mm");
    }

    public TSPLPrinter gapMm(double gap, double offset) {
        return send("GAP " + gap + " mm," + offset + " mm");
    }

    public TSPLPrinter codePage(String codePage) {
        return send("CODEPAGE " + codePage);
    }

    public TSPLPrinter cls() {
        return send("CLS");
    }

    public TSPLPrinter text(int x, int y, String font, int rotation, int xMultiplication, int yMultiplication, String content) {
        return send("TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xMultiplication + "," + yMultiplication + ",\"" + content + "\"");
    }

    public TSPLPrinter print(int copies) {
        return send("PRINT " + copies);
    }

    private TSPLPrinter send(String command) {
        try {
            connection.sendData((command + "\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        return this;
    }
}
