/*
 * Each encrypt call draws a new 16-byte IV from SecureRandom, encrypts with a new
 * javax.crypto.Cipher and returns the IV followed by the ciphertext. A reader splits off the first
 * 16 bytes as the IV.
 */
package com.lanviza.utils;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts screenshots with the session's AES key: AES/CBC/PKCS5Padding under a fresh random IV,
 * which leads the output.
 */
public class Cipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES's block size; CBC needs an IV of exactly this many bytes.
     */
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public Cipher(byte[] key) {
        // The key must be 16, 24 or 32 bytes long for AES; a wrong length fails in init inside
        // encrypt, not here.
        this.key = new SecretKeySpec(key, "AES");
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        // Obtained on each call, since a javax.crypto.Cipher instance holds state and is not meant
        // for concurrent use.
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(TRANSFORMATION);
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        // PKCS5 padding adds 1 to 16 bytes, so 20 input bytes give 32 bytes of ciphertext and 48
        // bytes in all.
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return out;
    }
}
