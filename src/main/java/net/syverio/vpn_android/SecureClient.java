/*
 * Caches DNS results per host name. It also records the user name of the last profile looked up,
 * in a static field shared by all instances.
 */
package net.syverio.vpn_android;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

/*
 * Resolves the servers' host names and holds the names the client sends at login
 */
public class SecureClient {
    public static String userName = ""; //user name of the profile being connected
    public static final String anonymousUserName = ""; //anonymous user name, sent after the server reports an error
    public static final String versionInfo = "vpn_android 1.0";
    private final HashMap<String, String> addresses = new HashMap<String, String>();

    //the address of the profile's server host, resolved once until the cache is cleared
    public synchronized String getServerAddress(ServerProfile profile) throws JSONException, UnknownHostException {
        // Set on every call, even on a cache hit, and before the lookup can fail.
        userName = profile.name;
        String host = new JSONObject(profile.json).getString("host");
        // A failed lookup throws before put, so nothing is cached and the next call tries again.
        // The host is read from the "host" key, not "server_host".
        if (!addresses.containsKey(host)) {
            addresses.put(host, InetAddress.getByName(host).getHostAddress());
        }
        return addresses.get(host);
    }

    public synchronized void clearCache() {
        addresses.clear();
    }

    public void shutdown() {
        clearCache();
    }
}
