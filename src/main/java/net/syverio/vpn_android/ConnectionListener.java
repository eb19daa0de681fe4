/*
 * Three callbacks that report how a tunnel connection goes.
 */
package net.syverio.vpn_android;

public interface ConnectionListener {
    //the tunnel is open
    void onStart();

    //the connection failed with an exception
    void onStop();

    //the connection is closed
    void onFailure();
}
