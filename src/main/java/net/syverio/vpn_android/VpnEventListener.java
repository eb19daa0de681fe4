/*
 * MainActivity implements this interface. Each download or upload value replaces the earlier one
 * as a running total.
 */
package net.syverio.vpn_android;

/*
 * Receives the VPN service's state and traffic counters on the main thread
 */
public interface VpnEventListener {
    void onOpen();

    void onClose();

    void onDownloaded(long bytes);

    void onUploaded(long bytes);
}
