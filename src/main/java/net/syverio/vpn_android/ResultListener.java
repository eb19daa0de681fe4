/*
 * A single callback that carries one status message.
 */
package net.syverio.vpn_android;

public interface ResultListener {
    //a status line, and whether the user should see it
    void onResult(String message, boolean doToast);
}
