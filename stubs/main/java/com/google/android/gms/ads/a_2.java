/* Stand-in for the ads library's ad listener, under its shrunk name. No ad network is reachable here. */
package com.google.android.gms.ads;

public abstract class a_2 {
}
