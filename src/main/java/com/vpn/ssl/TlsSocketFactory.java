/*
 * An SSLSocketFactory built on its own TLS context that can redirect the layered createSocket.
 * setSocket, or setHost and setPort, must be called before a library asks it for a socket.
 * Afterwards getSocket returns whichever TLS socket was made last. Only the layered overload
 * honours these settings; the other overloads pass straight through to the inner factory while
 * still recording their result.
 */
package com.vpn.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/*
 * TLS that trusts any certificate. It can layer TLS on a socket given beforehand, or connect to a
 * host and port given beforehand instead of the ones it is asked for, and keeps the last TLS socket
 * it made
 */
public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Inner factory from the context built in the constructor; every socket and cipher suite list
     * comes from it.
     */
    private final SSLSocketFactory factory;
    /**
     * Once set, this socket carries every layered connection until setSocket(null) is called.
     */
    private Socket socket;
    private String host;
    private int port;
    private Socket tlsSocket;

    public TlsSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        factory = context.getSocketFactory();
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Socket getSocket() {
        return tlsSocket;
    }

    /**
     * Records the socket so that getSocket can return it after the caller's createSocket has
     * finished.
     */
    private Socket keep(Socket tlsSocket) {
        this.tlsSocket = tlsSocket;
        return tlsSocket;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Order of choice: the preset socket first, else a new plain connection to the preset host
        // and port, else the socket passed in.
        Socket base = socket != null ? socket : this.host != null ? new Socket(this.host, this.port) : s;
        if (base != s) {
            // In the first two cases the passed socket goes unused, so it is closed here.
            s.close();
        }
        // The requested host and port still go to the TLS layer, so the handshake names the
        // asked-for server while the bytes travel over base.
        return keep(factory.createSocket(base, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return keep(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return keep(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return keep(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return keep(factory.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }
}
