/*
 * AES in CBC mode with a 16-byte key and no padding, run through SymmetricCipher.
 */
package com.crypto.cipher;

public class Aes128Cbc extends SymmetricCipher {
    public Aes128Cbc() {
        super("AES/CBC/NoPadding", 16);
    }
}
