/* Stand-in for the ads library's reward listener, under its shrunk name. */
package com.google.android.gms.ads.reward;

public interface c {
}
