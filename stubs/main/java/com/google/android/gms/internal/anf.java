/*
 * Stand-in for the ads library's interstitial manager, under its shrunk name. No ad network is
 * reachable here, so a load never fills, nothing is ever loaded or shown, and the settings are
 * taken and dropped.
 */
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.reward.c;

public class anf {
    public anf(Context context) {
    }

    public void a(a_2 listener) {
    }

    public void a(akm listener) {
    }

    /** Loads an ad: none fills. */
    public void a(c_2 request) {
    }

    public void a(c listener) {
    }

    public void a(String userId) {
    }

    public void a(boolean isImmersive) {
    }

    /** Whether an ad is loaded. */
    public boolean a() {
        return false;
    }

    public void b(boolean muted) {
    }

    /** Whether an ad is loading. */
    public boolean b() {
        return false;
    }

    /** Shows the loaded ad, of which there is none. */
    public void c() {
    }
}
