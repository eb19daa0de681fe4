/*
 * Wraps one JCE Cipher that each subclass sets up with a transformation and a key length. init
 * must run before update. Every update then continues the same cipher state, so consecutive
 * packets chain into one stream.
 */
package com.crypto.cipher;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * A block cipher without padding over the whole stream of packets
 */
public abstract class SymmetricCipher {
    private final String transformation;
    private final int keySize;
    private Cipher cipher;

    protected SymmetricCipher(String transformation, int keySize) {
        this.transformation = transformation;
        this.keySize = keySize;
    }

    //mode 0 encrypts, 1 decrypts; the key is cut to the cipher's key size
    public void init(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        cipher = Cipher.getInstance(transformation);
        // A 32-byte key given to Aes128Cbc keeps only its first 16 bytes. A fresh Cipher replaces
        // any earlier one, so calling init again restarts the chaining.
        cipher.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(Arrays.copyOf(key, keySize), "AES"), new IvParameterSpec(iv));
    }

    public void update(byte[] input, int offset, int length, byte[] output, int outputOffset) throws ShortBufferException {
        // The cipher is never finished, so no padding is ever added. CBC input should be whole
        // 16-byte blocks, which PacketWriter's padding provides. The output array needs room for
        // length bytes starting at outputOffset.
        cipher.update(input, offset, length, output, outputOffset);
    }

    public boolean isCbc() {
        return transformation.contains("/CBC/");
    }
}
