package com.google.android.gms.ads.reward;

/** Stand-in for the ads library's reward listener, under its shrunk name. */
public interface c {
}
