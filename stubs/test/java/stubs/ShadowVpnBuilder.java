/*
 * Stand-in for the device's VPN interface: a shadow of VpnService.Builder that keeps what the app
 * configures, and whose establish() opens the file "tun" in the app's cache folder read-write.
 * What that file holds when the interface opens is what the apps send; what the tunnel writes lands
 * after it.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder whose interface was opened last; the host sets it to null at its start. */
    public static volatile ShadowVpnBuilder established;

    @RealObject
    private VpnService.Builder builder;
    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();

    public static File device() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun");
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Records any address, unlike Android's Builder, which throws IllegalArgumentException for
        // an invalid address or prefix.
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        established = this;
        // Opens a plain file and never returns null, unlike Android, whose establish() gives null
        // when the app is not prepared for VPN.
        return ParcelFileDescriptor.open(device(), ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
