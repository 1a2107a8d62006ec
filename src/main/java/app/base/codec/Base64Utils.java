/*
 * Decodes Base64 text to bytes with Android's default flags.
 */
package app.base.codec;

import android.util.Base64;

/**
 * Base64编解码
 */
public class Base64Utils {

    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }
}
