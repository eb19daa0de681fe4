/*
 * Opens a TLS connection to a server, either directly or through an HTTP proxy reached with a
 * CONNECT request, and keeps the resulting socket for callers. The constructor points both the
 * server and target fields at one address; setTarget switches to proxy mode, after which the
 * target fields name the proxy to dial and the server fields go into the CONNECT line. The flags
 * and the proxy must be set before connect, and getSocket returns null until connect succeeds.
 * disconnect closes whatever was opened.
 */
package net.syverio.vpn_android;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ProxyTunnel {
	/**
	 * Only setTarget sets this, and nothing resets it.
	 */
	private boolean proxyEnabled = false;

	private String serverHost;
	private int serverPort;
	private String targetHost;
	private int targetPort;

	private SocketProtector protector;
	Socket proxySocket;

	private Socket socket;

	public ProxyTunnel(String host, int port) {
		this.serverHost = host;
		this.serverPort = port;
		targetHost = host;
		targetPort = port;
	}

	HttpsURLConnection connection;

    String urlHost;
    int urlPort;
	/**
	 * When set, viaUrl wins over directTls in both modes of connect.
	 */
	boolean viaUrl = false;
	boolean directTls = false;

	/**
	 * The TLS handshake runs through the given factory, so it reuses any socket or address already
	 * given to it. The connection is kept so that disconnect can close it.
	 */
	private void connectHttps(String host, int port, SSLSocketFactory factory) throws IOException {
		URL url = new URL("https", host, port, "/");
		connection = (HttpsURLConnection) url.openConnection();
		connection.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String host, SSLSession session) {
				return true;
			}
		});
		connection.setSSLSocketFactory(factory);
		connection.connect();
	}

	public Socket getSocket() {
		return socket;
	}
	
	public void connect(int timeout) throws IOException,
			KeyManagementException, NoSuchAlgorithmException {
		com.vpn.ssl.TlsSocketFactory factory = new com.vpn.ssl.TlsSocketFactory();
		if (proxyEnabled) {
			// The protector, if any, is handed the socket before it connects.
			this.proxySocket = SocketChannel.open().socket();
			if (this.protector != null)
				this.protector.protect(proxySocket);

			// For example, server h and port 443 give "CONNECT h:443 HTTP/1.1", a Host h header,
			// and the blank line added next to end the headers.
			String connect = String.format("CONNECT %s:%s HTTP/1.1\r\n"
					+ "Host: %s\r\n", this.serverHost, this.serverPort, this.serverHost);
			connect = connect + "\r\n";

			this.proxySocket.connect(new InetSocketAddress(targetHost,
					targetPort), timeout);
			proxySocket.getOutputStream().write(connect.getBytes());

			// The proxy's reply is checked before any TLS bytes are sent; the 5000 ms read timeout
			// applies only after that.
			TunnelClient.checkProxyResponse(proxySocket.getInputStream());
			proxySocket.setSoTimeout(5000);
			// Whichever branch follows layers TLS over this tunnelled socket.
			factory.setSocket(proxySocket);

			if (directTls && !viaUrl) {
				connectHttps(this.targetHost, this.targetPort, factory);
			} else if (viaUrl) {
				connectHttps(urlHost, urlPort, factory);
			} else {
				SSLSocket socket = (SSLSocket) factory.createSocket(
						this.proxySocket, targetHost, targetPort, true);
				socket.startHandshake();
			}
		} else {
			if (directTls && !viaUrl) {
				connectHttps(this.targetHost, this.targetPort, factory);
			} else if (viaUrl) {
				// The factory gets the target address while the URL names urlHost and urlPort.
				factory.setHost(this.targetHost);
				factory.setPort(this.targetPort);
				connectHttps(urlHost, urlPort, factory);
			} else {
				SSLSocket socket = (SSLSocket) factory.createSocket(
						this.targetHost, targetPort);
				socket.startHandshake();
			}
		}
		// The exposed socket is whatever the factory reports, not the local SSLSocket from the
		// branches above.
		this.socket = factory.getSocket();
	}

	public void setTarget(String host, int port) {
		this.proxyEnabled = true;
		this.targetHost = host;
		this.targetPort = port;
	}

	public void setProtector(SocketProtector protector) {
		this.protector = protector;
	}

	/**
	 * Each close has its own try, so a null field or a failed close does not skip the others.
	 */
	public void disconnect() {
        try {
            this.connection.disconnect();
        } catch (Exception ex){}
        try {
            socket.close();
        } catch (Exception ex){}
		try {
			proxySocket.close();
		} catch (Exception ex) {
		}
	}
}
