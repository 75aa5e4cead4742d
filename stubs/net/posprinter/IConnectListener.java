/*
 * Stand-in for the label printer SDK (not served by any registry): told the outcome of connect,
 * code 0 for success and -1 for failure.
 */
package net.posprinter;

public interface IConnectListener {
    void onStatus(int code, String connectInfo, String message);
}
