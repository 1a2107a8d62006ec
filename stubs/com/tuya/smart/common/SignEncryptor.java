// Stand-in for the Tuya SDK's internal com.tuya.smart.common.SignEncryptor: signs a text with the app secret, here
// as hex HMAC-SHA256.
package com.tuya.smart.common;

import com.tuya.smart.android.network.TuyaSmartNetWork;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignEncryptor {
    private static final SignEncryptor INSTANCE = new SignEncryptor();

    public static SignEncryptor getInstance() {
        return INSTANCE;
    }

    public String encrypt(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(TuyaSmartNetWork.mAppSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
