package com.evvelia.atlas.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the passwords that plug-in 2.4 stored: AES with the plug-in's default key, Base64 text.
 */
public final class CryptUtils {
    static final String DEFAULT_KEY = "Atlas2.4Settings";

    private CryptUtils() {
    }

    public static String defaultDecrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DEFAULT_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }
}
