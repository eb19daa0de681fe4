/* Stand-in for the services library's precondition helper, under its shrunk name: a null check. */
package com.google.android.gms.common.internal;

public final class u {
    public static <T> T a(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
