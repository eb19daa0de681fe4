/*
 * One factory method that returns a VpnService.Builder.
 */
package net.syverio.vpn_android;

import android.net.VpnService;

public interface VpnBuilderProvider {
    VpnService.Builder createBuilder();
}
