// Stand-in for the Tuya Home SDK type com.tuya.smart.android.common.utils.EncyptionUtils: AES (ECB, PKCS5) of a
// Base64 text with a text key; null if it does not decrypt.
package com.tuya.smart.android.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncyptionUtils {
    public static String decryptAes(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
