// Stand-in for Alibaba security guard's com.alibaba.wireless.security.jaq.SecuritySignature (not served): signs a
// text with a key, here as hex HMAC-SHA256.
package com.alibaba.wireless.security.jaq;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecuritySignature {

    public SecuritySignature(Context context) {
    }

    public String sign(String input, String key) throws JAQException {
        if (input == null || key == null || key.isEmpty()) {
            throw new JAQException(1);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(input.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new JAQException(2);
        }
    }
}
