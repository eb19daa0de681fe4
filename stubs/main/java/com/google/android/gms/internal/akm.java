/* Stand-in for the ads library's click listener, under its shrunk name. */
package com.google.android.gms.internal;

public interface akm {
}
