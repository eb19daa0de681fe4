/*
 * AES in CTR mode with a 32-byte key and no padding, run through SymmetricCipher.
 */
package com.crypto.cipher;

public class Aes256Ctr extends SymmetricCipher {
    public Aes256Ctr() {
        super("AES/CTR/NoPadding", 32);
    }
}
