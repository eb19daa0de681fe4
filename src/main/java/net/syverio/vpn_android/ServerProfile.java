/*
 * Plain mutable holder. json stays as text, and each reader parses its own JSONObject from it.
 */
package net.syverio.vpn_android;

/*
 * What one connection needs: the account and the server's JSON with the user's settings
 */
public class ServerProfile {
    public String name; //user name
    public String source; //password
    public String json;

    public ServerProfile(String name, String source, String json) {
        this.name = name;
        this.source = source;
        this.json = json;
    }
}
