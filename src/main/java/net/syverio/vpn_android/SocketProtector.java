/*
 * Hook that ProxyTunnel calls on its proxy socket before connecting.
 */
package net.syverio.vpn_android;

import java.net.Socket;

public interface SocketProtector {
     boolean protect(Socket socket);
}
