/*
 * Copies fresh SecureRandom bytes into data, starting at offset, for length bytes. The whole range
 * must lie inside the array.
 */
package net.syverio.vpn_android;

import java.security.SecureRandom;

/*
 * Fills packet padding with random bytes
 */
public class PaddingGenerator {
    private final SecureRandom random = new SecureRandom();

    public void fillPadding(byte[] data, int offset, int length) {
        byte[] padding = new byte[length];
        random.nextBytes(padding);
        System.arraycopy(padding, 0, data, offset, length);
    }
}
