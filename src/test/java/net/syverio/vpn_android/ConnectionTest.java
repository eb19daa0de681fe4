/*
 * Drives the app as a user would, through Host: it enters settings and the account, clicks a
 * server or a menu item, and polls with Host.waitFor because connecting completes asynchronously.
 * Each test then checks what the service produced: the device file, the established builder,
 * toasts, the progress dialog, the notification and the recorded states. It also compares against
 * counters on VpnServerStub. Both sides start with matching credentials, so a session
 * authenticates unless a test changes them.
 */
package net.syverio.vpn_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.Host;
import stubs.ShadowVpnBuilder;
import stubs.VpnServerStub;

/**
 * Sessions through MyVpnService's binder, with MainActivity as its context, against the VPN
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * The last entries of host.states are compared with these after connecting and after
     * disconnecting.
     */
    private static final String CONNECTED = "net.syverio.vpn_android.connectionstateconnected";
    private static final String DISCONNECTED = "net.syverio.vpn_android.connectionstatedisconnected";
    /**
     * Written into the tinyproxy config and used as the proxy and URL port in the transport rows.
     */
    private static final int PROXY_PORT = 18888;
    private VpnServerStub server;
    private Host host;

    @Before
    public void start() throws Exception {
        server = new VpnServerStub("alice", "secret");
        host = new Host();
        host.enterAccount("alice", "secret");
    }

    @After
    public void stop() throws Exception {
        host.destroy();
        server.close();
    }

    /** Puts an echo request in the device, then connects to the first server. */
    private byte[] connectWithEchoRequest() throws Exception {
        byte[] request = VpnServerStub.echoRequest(7, "ping");
        // Written before the click, so the request is already in the device file when the tunnel
        // comes up. The reply is expected right after it.
        Files.write(ShadowVpnBuilder.device().toPath(), request);
        host.clickServer(0);
        Host.waitFor("connected", host.binder::isConnected);
        return request;
    }

    private static void assertEchoReply(byte[] request) throws Exception {
        File device = ShadowVpnBuilder.device();
        // Offsets follow a 20-byte IPv4 header. Byte 20 is the ICMP type, which is 0 for an echo
        // reply. The addresses at 12 and 16 must come back swapped, and everything from byte 24
        // must be unchanged.
        Host.waitFor("echo reply", () -> device.length() >= 2 * request.length);
        byte[] reply = Arrays.copyOfRange(Files.readAllBytes(device.toPath()), request.length, 2 * request.length);
        assertEquals(0, reply[20]);
        assertArrayEquals(Arrays.copyOfRange(request, 16, 20), Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(Arrays.copyOfRange(request, 12, 16), Arrays.copyOfRange(reply, 16, 20));
        assertArrayEquals(Arrays.copyOfRange(request, 24, request.length), Arrays.copyOfRange(reply, 24, reply.length));
    }

    private String dialogMessage() {
        // Throws ClassCastException if the latest dialog is not a ProgressDialog. A null message
        // reads as "null".
        return String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void connectCarriesPacketsCountsThemAndDisconnects() throws Exception {
        byte[] request = connectWithEchoRequest();
        ShadowVpnBuilder device = ShadowVpnBuilder.established;
        // The established builder must hold exactly these address, route and DNS lists, in this
        // order.
        assertEquals(Arrays.asList(VpnServerStub.ADDRESS + "/24"), device.addresses);
        assertEquals(Arrays.asList("10.8.0.2/32", "10.8.0.1/32", "0.0.0.0/0"), device.routes);
        assertEquals(Arrays.asList("8.8.8.8"), device.dnsServers);
        Host.waitFor("onOpen", () -> host.status().startsWith(host.app.getString(R.string.connected)));
        assertTrue(host.states.contains(CONNECTED));
        assertEquals(host.app.getString(R.string.connected), host.notification());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" has connected"));

        assertEchoReply(request);
        // The service's totals must equal what the server counted in the opposite direction:
        // uploads against received, and downloads against sent.
        Host.waitFor("traffic counted", () -> host.binder.getUploadBytes() == server.received.get()
                && host.binder.getDownloadBytes() == server.sent.get());

        host.clickMenu(R.id.action_disconnect);
        // Disconnect takes effect in the binder and the status line before clickMenu returns; only
        // the notification has to be polled.
        assertFalse(host.binder.isConnected());
        assertTrue(host.status().startsWith(host.app.getString(R.string.disconnected)));
        Host.waitFor("disconnected", () -> host.app.getString(R.string.disconnected).equals(host.notification()));
        assertEquals(DISCONNECTED, host.states.get(host.states.size() - 1));
    }

    @Test
    public void connectsOverTlsDirectTlsUrlHostAndHttpProxy() throws Exception {
        File config = File.createTempFile("tinyproxy", ".conf");
        File log = File.createTempFile("tinyproxy", ".log");
        Files.write(config.toPath(), ("Port " + PROXY_PORT + "\nListen 127.0.0.1\n").getBytes());
        // Needs a tinyproxy executable on the PATH. Its output goes to the log file, which the
        // next line polls until the main loop starts.
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", config.getPath()).redirectErrorStream(true).redirectOutput(log).start();
        try {
            Host.waitFor("tinyproxy", () -> new String(readAll(log)).contains("Starting main loop"));
            String port = String.valueOf(PROXY_PORT);
            // The columns are proxy_host, proxy_port, url_host, url_port and direct_tls. The rows
            // are plain TLS, direct TLS, the URL host on the proxy port, and the HTTP proxy.
            String[][] transports = {{"", "", "", "", "false"}, {"", "", "", "", "true"},
                    {"", "", "localhost", port, "false"}, {"localhost", port, "", "", "false"}};
            for (String[] transport : transports) {
                host.enterSettings(SettingsActivity.CustomSettingsActivity.class, R.id.pref_frag_id_custom, "proxy_host", transport[0],
                        "proxy_port", transport[1], "url_host", transport[2], "url_port", transport[3], "direct_tls", transport[4]);
                host.clickServer(0);
                Host.waitFor(Arrays.toString(transport), host.binder::isConnected);
                host.clickMenu(R.id.action_disconnect);
            }
            // At least one session must have sent a request naming the server port through the
            // proxy, which shows the traffic really used it.
            assertTrue(new String(readAll(log)).contains(":" + VpnServerStub.PORT + " HTTP/1.1"));
        } finally {
            proxy.destroy();
        }
    }

    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            // Wrapped unchecked so that the waitFor lambdas can call it without handling
            // IOException.
            throw new AssertionError(e);
        }
    }

    @Test
    public void compressedPacketsStillGoBothWays() throws Exception {
        // Set before the click, so the server applies it to the session that follows.
        server.options = "compression: true\n";
        assertEchoReply(connectWithEchoRequest());
    }

    @Test
    public void wrongPasswordIsReportedAndOpensNoDevice() throws Exception {
        host.enterAccount("alice", "wrong");
        host.clickServer(0);
        // Waits for the connection attempt to end, rather than for a connect that never happens.
        Host.waitFor("the end of the loop", () -> !host.binder.isConnecting());
        assertEquals("Authentication Failed!", dialogMessage());
        // A null established builder means no device was ever opened.
        assertNull(ShadowVpnBuilder.established);
    }

    @Test
    public void fullServerIsReportedAndEndsTheLoop() throws Exception {
        server.full = true;
        host.clickServer(0);
        Host.waitFor("the end of the loop", () -> !host.binder.isConnecting());
        assertTrue(ShadowToast.showedToast("Server is full. Try other location"));
        assertNull(ShadowVpnBuilder.established);
    }

    @Test
    public void unreachableServerIsRetriedUntilNoRetriesAreLeft() throws Exception {
        server.close();
        host.clickServer(0);
        // The closed server makes every attempt fail, so the first failure shows this toast while
        // retries are still pending.
        Host.waitFor("a failed attempt", () -> ShadowToast.showedToast("Connection Failed"));
        // One retry left instead of the task's hundred, so that giving up takes one more attempt
        Field taskField = MyVpnService.class.getDeclaredField("connectTask");
        taskField.setAccessible(true);
        Object task = taskField.get(host.service);
        // Looked up on the task's runtime class, so renaming connectTask or retriesLeft breaks
        // this test with NoSuchFieldException.
        Field retriesLeft = task.getClass().getDeclaredField("retriesLeft");
        retriesLeft.setAccessible(true);
        retriesLeft.setInt(task, 1);
        // With one retry left, the next failure uses it up and the loop stops.
        Host.waitFor("the end of the loop", () -> !host.binder.isConnecting());
    }

    @Test
    public void disconnectWithoutTaskAndDestroyWithoutClientEndDisconnected() throws Exception {
        host.clickMenu(R.id.action_disconnect);
        // Disconnecting with nothing running still records DISCONNECTED as the last state.
        assertEquals(DISCONNECTED, host.states.get(host.states.size() - 1));
        // A separate service instance created and destroyed without ever connecting must not
        // throw.
        Robolectric.buildService(MyVpnService.class).create().destroy();
    }

    @Test
    public void profileWithoutWifiDoesNotConnectOverWifi() throws Exception {
        host.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        host.enterSettings(SettingsActivity.class, R.id.pref_frag_id, "use-wifi", "false");
        host.clickServer(0);
        Host.waitFor("the end of the loop", () -> !host.binder.isConnecting());
        // With Wi-Fi as the only network and use-wifi off, the service shows this string and the
        // server receives no bytes.
        assertTrue(ShadowToast.showedToast(host.app.getString(R.string._connect_sgm)));
        assertEquals(0, server.received.get());
    }

    @Test
    public void waitsForNetworkThenConnects() throws Exception {
        host.setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        host.clickServer(0);
        // The mobile network starts out down, so the service shows the waiting notification.
        // Bringing it up must then connect without another click.
        Host.waitFor("waiting notification", () -> host.app.getString(R.string.waiting_network).equals(host.notification()));
        host.setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        Host.waitFor("connected", host.binder::isConnected);
    }
}
