/*
 * Declares two callbacks that each take a long byte count, one for bytes sent and one for bytes
 * received.
 */
package net.syverio.vpn_android;

public interface TrafficListener {
    void onBytesSent(long bytes);

    void onBytesReceived(long bytes);
}
