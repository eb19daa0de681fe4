/*
 * Draws keys and IVs from one shared SecureRandom.
 */
package com.shared.crypto;

import java.security.SecureRandom;

public class RandomUtils {
    private static final SecureRandom random = new SecureRandom();

    //a random key of the given number of bits
    public static byte[] generateKey(int bits) {
        // Bits are truncated to whole bytes: 256 gives 32 bytes, and 12 gives 1.
        byte[] key = new byte[bits / 8];
        random.nextBytes(key);
        return key;
    }

    public static byte[] generateIv() {
        return generateKey(128);
    }
}
