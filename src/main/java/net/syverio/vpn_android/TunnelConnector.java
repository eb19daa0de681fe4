/*
 * Reads the server JSON once, in the constructor, to configure a ProxyTunnel. Connecting, the
 * socket, its streams and closing are all delegated to that tunnel.
 */
package net.syverio.vpn_android;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/*
 * Opens the TLS connection to the server as the profile's settings say: directly, through an
 * HTTP proxy, through an HTTPS connection or an URL host
 */
public class TunnelConnector {
    private final ProxyTunnel tunnel;
    /**
     * Passed unchanged to ProxyTunnel.connect.
     */
    private final int timeout = 30000;

    public TunnelConnector(ServerProfile profile, SocketProtector protector) throws JSONException {
        JSONObject config = new JSONObject(profile.json);
        // server_host and port are required; org.json throws JSONException when either key is
        // missing.
        tunnel = new ProxyTunnel(config.getString("server_host"), config.getInt("port"));
        tunnel.setProtector(protector);
        // optString returns "" for a missing key, so a missing or blank proxy_host leaves the
        // proxy unset.
        if (!config.optString("proxy_host").isEmpty()) {
            // MainActivity stores proxy_port as text. getInt parses it and throws JSONException if
            // it is not a number.
            tunnel.setTarget(config.getString("proxy_host"), config.getInt("proxy_port"));
        }
        if (!config.optString("url_host").isEmpty()) {
            tunnel.viaUrl = true;
            tunnel.urlHost = config.getString("url_host");
            tunnel.urlPort = config.getInt("url_port");
        }
        // Only the exact text "true" turns this on; "TRUE" or a missing key leaves it off.
        tunnel.directTls = config.optString("direct_tls").equals("true");
    }

    public void connect() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        tunnel.connect(timeout);
    }

    public Socket getSocket() {
        return tunnel.getSocket();
    }

    public InputStream getInputStream() throws IOException {
        return tunnel.getSocket().getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return tunnel.getSocket().getOutputStream();
    }

    public void close() {
        tunnel.disconnect();
    }
}
