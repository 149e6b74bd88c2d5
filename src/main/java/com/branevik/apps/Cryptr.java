/*
 * Encrypts and decrypts strings with AES in CTR mode, keyed by the SHA-256 digest of a passphrase.
 * encrypt draws a fresh IV and returns the IV's hex followed by the ciphertext's hex; decrypt
 * splits that same layout back apart.
 */
package com.branevik.apps;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CTR with a key derived by SHA-256 from a passphrase.
 */
final class Cryptr {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    Cryptr(String passphrase) {
        // SHA-256 yields 32 bytes, which makes this an AES-256 key.
        this.key = new SecretKeySpec(sha256(passphrase), "AES");
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    /** True when this key was derived from the given passphrase. */
    boolean fixedKey(String original) {
        // MessageDigest.isEqual compares in time that does not depend on where the bytes differ.
        return MessageDigest.isEqual(this.key.getEncoded(), sha256(original));
    }

    /** Random 16 byte IV, which rides in front of the ciphertext in hex. */
    String encrypt(String text) {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        // CTR output is as long as its input, so "hi" gives 32 IV hex characters plus 4 ciphertext
        // characters.
        return HexFormat.of().formatHex(iv)
                + HexFormat.of().formatHex(run(Cipher.ENCRYPT_MODE, iv, text.getBytes(StandardCharsets.UTF_8)));
    }

    String decrypt(String value) {
        // Null or fewer than 32 characters gives ""; exactly 32 decrypts an empty ciphertext to
        // "".
        if (value == null || value.length() < 32) {
            return "";
        }
        byte[] iv = HexFormat.of().parseHex(value.substring(0, 32));
        return new String(run(Cipher.DECRYPT_MODE, iv, HexFormat.of().parseHex(value.substring(32))),
                StandardCharsets.UTF_8);
    }

    private byte[] run(int mode, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, this.key, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }
}
