/*
 * Encrypts or decrypts the single string given to the constructor, turning it into Base64 text or
 * back. The constructor derives an AES key with a password-based key factory and sets up one
 * encrypting and one decrypting AES/CBC cipher, both using the fixed 16-byte IV. encrypt and
 * decrypt each run one doFinal on the stored input. On any failure they log the error and return
 * the literal "ERROR" rather than throwing.
 */
package com.bratedex.wireboiler.util;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class StringCipher {
    /**
     * Sixteen bytes, one AES block, as CBC mode requires; because it is shared, equal inputs
     * always encrypt to equal output.
     */
    private static final byte[] iv = new byte[]{12, 44, 71, -40, 22,
            101, -47, 72, 117, -14, 0, -29, 72, 45,
            -12, 74};
    private String input;
    private Cipher encryptor, decryptor;

    public StringCipher(String encryptedString) {
        input = encryptedString;

        // setup encryption
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");

            PBEKeySpec keySpec = new PBEKeySpec(
                    "really".toCharArray(),
                    "very".getBytes(),
                    1024, 256);

            SecretKey pbeKey = keyFactory.generateSecret(keySpec);
            // Only the raw derived key bytes are reused, re-wrapped as a plain AES key for the
            // standard AES/CBC/PKCS5Padding cipher.
            SecretKeySpec key = new SecretKeySpec(pbeKey.getEncoded(), "AES");

            encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptor.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

            decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptor.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        } catch (GeneralSecurityException ex) {
            Logger.logThrowable("ImAFakeKey", ex);
        }
    }

    /**
     * Returns Base64 with Base64.DEFAULT, which adds line breaks to long output; decrypt uses the
     * same flag, so the two round-trip.
     */
    public String encrypt() {
        byte[] toEncrypt = null;
        try {
            toEncrypt = input.getBytes("UTF-8");
            byte[] result = encryptor.doFinal(toEncrypt);
            return Base64.encodeToString(result, Base64.DEFAULT);
        } catch (Exception e) {
            Logger.logThrowable("ImAFakeKey", e);
            return "ERROR";
        }
    }

    /**
     * Callers cannot tell a failure from a real plaintext equal to "ERROR", because both give the
     * same return value.
     */
    public String decrypt() {
        try {
            byte[] result = Base64.decode(input, Base64.DEFAULT);
            byte[] toDecrypt = decryptor.doFinal(result);
            return new String(toDecrypt, "UTF-8");
        } catch (Exception e) {
            Logger.logThrowable("ImAFakeKey", e);
            return "ERROR";
        }
    }
}
