/*
 * Encrypts and decrypts passwords with AES under one fixed built-in key, with the ciphertext
 * carried as Base64 text. Both directions get a freshly initialised Cipher from cipher(mode).
 */
package com.evvelia.atlas.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The passwords that plug-in 2.4 stored: AES with the plug-in's default key, Base64 text.
 */
public final class CryptUtils {
    private static final String DEFAULT_KEY = "Atlas2.4Settings";

    private CryptUtils() {
    }

    private static Cipher cipher(int mode) throws Exception {
        // A new Cipher is made on each call because a Cipher instance holds state.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is the UTF-8 bytes of DEFAULT_KEY; AES accepts only 16, 24 or 32 bytes, and init
        // throws for any other length.
        cipher.init(mode, new SecretKeySpec(DEFAULT_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    public static String defaultDecrypt(String encrypted) throws Exception {
        // Text that is not Base64 throws IllegalArgumentException, and ciphertext made under
        // another key usually fails in doFinal on the padding.
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    /**
     * The inverse, as plug-in 2.4 stored a password.
     */
    public static String defaultEncrypt(String password) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(password.getBytes(StandardCharsets.UTF_8)));
    }
}
