/*
 * Parses an X.509-encoded RSA public key once, then encrypts small payloads with it under PKCS#1
 * v1.5 padding. matches compares raw encodings, not key values.
 */
package com.shared.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/*
 * An RSA key from its encoded form
 */
public class AsymmetricKey {
    public enum KeyType {
        KEY_PUBLIC
    }

    private final byte[] encoded;
    private final PublicKey key;

    public AsymmetricKey(byte[] encoded, KeyType type) throws GeneralSecurityException {
        // The array is cloned so that later changes to the caller's array do not alter what
        // matches compares.
        this.encoded = encoded.clone();
        this.key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    public boolean matches(byte[] other) {
        return Arrays.equals(encoded, other);
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 limits data to the modulus size minus 11 bytes, so 245 bytes for a 2048-bit
        // key.
        return cipher.doFinal(data);
    }
}
