/* Stand-in for the ads library's ad request, under its shrunk name; a() gives the request that anf loads. */
package com.google.android.gms.ads;

public class c_2 {
    public c_2 a() {
        return this;
    }
}
