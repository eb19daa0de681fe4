/*
 * The start: the app under Robolectric, its host, for one whole session against the VPN server
 * stand-in. Run with: mvn -q test -Dtest=StartSession
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import net.syverio.vpn_android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartSession {
    @Test
    public void session() throws Exception {
        try (VpnServerStub server = new VpnServerStub("demo", "demo-password")) {
            Host host = new Host();
            ListView servers = host.activity.findViewById(R.id.server_list);
            shadowOf(servers).populateItems();
            System.out.println("Servers:");
            for (int i = 0; i < servers.getChildCount(); i++) {
                System.out.println("  " + ((TextView) servers.getChildAt(i).findViewById(R.id.server_text)).getText());
            }
            host.enterAccount("demo", "demo-password");
            byte[] request = VpnServerStub.echoRequest(1, "hello");
            Files.write(ShadowVpnBuilder.device().toPath(), request);
            host.clickServer(0);
            Host.waitFor("connected", host.binder::isConnected);
            System.out.println("Status: " + host.status());
            Host.waitFor("echo reply", () -> ShadowVpnBuilder.device().length() > request.length);
            byte[] device = Files.readAllBytes(ShadowVpnBuilder.device().toPath());
            System.out.println("Sent to the device:  " + hex(request));
            System.out.println("Came back:           " + hex(Arrays.copyOfRange(device, request.length, device.length)));
            host.clickMenu(R.id.action_disconnect);
            Host.waitFor("disconnected", () -> host.states.contains("net.syverio.vpn_android.connectionstatedisconnected"));
            System.out.println("Status: " + host.status());
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
