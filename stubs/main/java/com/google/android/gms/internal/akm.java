package com.google.android.gms.internal;

/** Stand-in for the ads library's click listener, under its shrunk name. */
public interface akm {
}
