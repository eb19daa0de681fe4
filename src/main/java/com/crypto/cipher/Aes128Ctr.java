/*
 * AES in CTR mode with a 16-byte key and no padding, run through SymmetricCipher.
 */
package com.crypto.cipher;

public class Aes128Ctr extends SymmetricCipher {
    public Aes128Ctr() {
        super("AES/CTR/NoPadding", 16);
    }
}
