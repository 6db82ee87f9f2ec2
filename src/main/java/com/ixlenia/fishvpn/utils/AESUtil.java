/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, using one fixed key and IV
 * taken from the constants below as UTF-8 bytes. The String methods turn text into UTF-8 bytes,
 * pass them to the byte-array methods and carry the result through Base64. Any exception along the
 * way becomes a null return. Each call builds its own Cipher, so calls share no mutable state and
 * need no order.
 */
package com.ixlenia.fishvpn.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * With no constants, this enum cannot be instantiated and serves only as a holder for static
 * members.
 */
public enum AESUtil {
    ;

    private static final String TAG = "AESUtil";
    private static final String AES_MODE = "AES/CBC/PKCS5Padding";
    private static final String ENCRYPTION_KEY = "YOUR_AES_KEY_HEX";
    /**
     * CBC needs a 16-byte IV, and these 16 ASCII characters give exactly 16 UTF-8 bytes.
     */
    private static final String ENCRYPTION_IV = "lvQTMZntV5Vom0aN";
    private static final String CHARSET = "UTF-8";

    public static String encrypt(String string) {
        try {
            // Padding rounds the ciphertext up to a whole 16-byte block. A 5-byte input gives 16
            // bytes (24 Base64 characters), and a 16-byte input gives 32 bytes (44 characters),
            // plus the line breaks Base64.DEFAULT adds.
            return Base64.encodeToString(
                    encrypt(ENCRYPTION_IV.getBytes(CHARSET),
                            ENCRYPTION_KEY.getBytes(CHARSET),
                            string.getBytes(CHARSET)),
                    Base64.DEFAULT);
        } catch(Exception e) {
        }
        return null;
    }

    public static String decrypt(String encryptedString) {
        try {
            byte[] encryptedBytes = Base64.decode(encryptedString, Base64.DEFAULT);
            // A wrong key, corrupt ciphertext or malformed Base64 can throw here, and that ends in
            // the null return below.
            byte[] decryptedBytes = decrypt(ENCRYPTION_IV.getBytes(CHARSET), ENCRYPTION_KEY.getBytes(CHARSET), encryptedBytes);
            return new String(decryptedBytes, CHARSET);
        } catch(Exception e) {
        }

        return null;
    }

    static SecretKeySpec generateKey()
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // SHA-256 always yields 32 bytes, so the resulting key is AES-256 whatever the string's
        // length.
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = ENCRYPTION_KEY.getBytes(CHARSET);
        digest.update(bytes, 0, bytes.length);
        byte[] key = digest.digest();
        return new SecretKeySpec(key, "AES");
    }

    public static byte[] encrypt(byte[] ivBytes, byte[] key, byte[] valueBytes)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        // The key array is used as given, so it must be 16, 24 or 32 bytes long, or init throws
        // InvalidKeyException.
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
        return cipher.doFinal(valueBytes);
    }


    public static byte[] decrypt(byte[] ivBytes, byte[] key, byte[] encryptedValueBytes)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, NoSuchProviderException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
        return cipher.doFinal(encryptedValueBytes);
    }
}
