/*
 * AES in CBC mode with a 32-byte key and no padding, run through SymmetricCipher.
 */
package com.crypto.cipher;

public class Aes256Cbc extends SymmetricCipher {
    public Aes256Cbc() {
        super("AES/CBC/NoPadding", 32);
    }
}
