package com.google.android.gms.ads;

/** Stand-in for the ads library's ad request, under its shrunk name; a() gives the request that anf loads. */
public class c_2 {
    public c_2 a() {
        return this;
    }
}
