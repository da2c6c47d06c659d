package com.mitara.notes.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for short texts kept in the preferences (the share server's ticket). A key is given as
 * Base64 text and may be of any length: the AES key is the SHA-256 of its bytes. The encrypted
 * text is the Base64 of a random IV followed by the AES/CBC/PKCS5Padding cipher text.
 */
public class AESUtil {
    private static final int IV_LENGTH = 16;

    /**
     * Turns the Base64 key text into the bytes that encrypt and decrypt take.
     */
    public static byte[] decode(String key) {
        return Base64.decode(key, Base64.DEFAULT);
    }

    public static String encrypt(byte[] key, String plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV on every call makes equal texts encrypt differently. decrypt reads the IV
        // back from the first 16 bytes.
        new SecureRandom().nextBytes(iv);
        byte[] enc = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes("UTF-8"));
        // IV first, then the cipher text. A 5-byte text pads to 16 bytes, so out is 32 bytes,
        // which is 44 Base64 characters.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + enc.length);
        System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(byte[] key, String enc) throws Exception {
        byte[] in = Base64.decode(enc, Base64.DEFAULT);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // SHA-256 always gives 32 bytes, so a key of any length becomes an AES-256 key.
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key);
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
