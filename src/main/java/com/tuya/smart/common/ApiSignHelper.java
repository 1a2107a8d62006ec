/*
 * Builds request URLs and signatures for API calls. Parameter maps are signed by sorting their
 * keys, keeping keys from SIGN_PARAM_KEYS that have non-empty values, and joining them as
 * key=value pairs separated by "||". signParams passes that string to SignEncryptor.
 * signWithSecurity instead wraps it with the app secret, session data, the postData digest and the
 * time before SecuritySignature signs it. md5Signature digests the post body with MD5Util and
 * reorders the digest's blocks.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import app.lock.util.StringHelper;

import com.alibaba.wireless.security.jaq.JAQException;
import com.alibaba.wireless.security.jaq.SecuritySignature;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.StringUtils;
import com.tuya.smart.android.network.TuyaApiParams;
import com.tuya.smart.android.network.TuyaSmartNetWork;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;

public class ApiSignHelper {
    /**
     * Keys that may enter a signature; any other key is left out of the signed string even when it
     * is present in the map.
     */
    private static final List<String> SIGN_PARAM_KEYS = Arrays.asList("a", "v", "lat", "lon", "lang", "deviceId", "appVersion", "ttid", "isH5", "h5Token", "os", "clientId", "postData", "time", "requestId", "et", "n4h5", "sid", "sp");
    private static final String TAG = "TuyaApiSignManager";

    public static String buildUrlWithParams(boolean encodeSpaces, String str, Map<String, String> map) {
        if (str == null) {
            return null;
        }
        if (encodeSpaces) {
            str = str.replace(" ", "%20");
        }
        if (map == null) {
            return str;
        }
        HttpUrl url = HttpUrl.parse(str);
        HttpUrl.Builder builder = new HttpUrl.Builder();
        // A colon after the scheme prefix means an explicit port that has to be kept
        if (str.substring(url.isHttps() ? 8 : 7).contains(":")) {
            try {
                // java.net.URL gives -1 when no port is written; the builder then keeps the
                // scheme's default port.
                int port = new URL(str).getPort();
                if (port != -1) {
                    builder = new HttpUrl.Builder().port(port);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        int segmentCount = url.pathSize();
        for (int i = 0; i < segmentCount; i++) {
            builder.addPathSegment(url.pathSegments().get(i));
        }
        builder.scheme(url.scheme());
        builder.host(url.host());
        return builder.build().toString();
    }

    /**
     * Null or empty input gives an empty string, which is what signWithSecurity appends when the
     * map has no postData.
     */
    public static String md5Signature(String str) {
        if (!TextUtils.isEmpty(str)) {
            return reorderMd5(MD5Util.md5AsBase64(str));
        }
        return "";
    }

    /**
     * Unlike signParams, every key counts here, not only whitelisted ones. Keys with empty values
     * are skipped and the rest are joined in sorted order, e.g. {b=2, a=1, c=""} becomes
     * "a=1||b=2" before it is hashed.
     */
    public static String md5SignParams(Map<String, String> map) {
        List linkedList = new LinkedList(map.keySet());
        Collections.sort(linkedList);
        String str = "";
        Iterator it = linkedList.iterator();
        while (true) {
            if (!it.hasNext()) {
                return MD5Util.md5AsBase64(str);
            }
            String key = (String) it.next();
            String value = map.get(key);
            if (!TextUtils.isEmpty(value)) {
                if (!"".equals(str)) {
                    str = StringHelper.concatTwo(str, "||");
                }
                StringBuilder buildThree = StringHelper.buildThree(str, key, "=");
                buildThree.append(value);
                str = buildThree.toString();
            }
        }
    }

    /**
     * Delegates to signParams with the map alone; the params argument takes no part.
     */
    public static String signConcurrentParams(ConcurrentHashMap<String, String> concurrentHashMap, TuyaApiParams tuyaApiParams) {
        return signParams(concurrentHashMap);
    }

    /**
     * Sorting makes the signed string independent of map order. Example: {v=1.0, a=x, foo=y} gives
     * "a=x||v=1.0", because foo is not whitelisted. Any exception from SignEncryptor yields an
     * "Exception Errorcode " text with the exception message instead of being thrown.
     */
    public static String signParams(Map<String, String> map) {
        List linkedList = new LinkedList(map.keySet());
        Collections.sort(linkedList);
        String str = "";
        Iterator it = linkedList.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            String key = (String) it.next();
            if (SIGN_PARAM_KEYS.contains(key) && !TextUtils.isEmpty(map.get(key))) {
                if (key.equals("postData")) {
                    String postData = map.get(key);
                    if (!TextUtils.isEmpty(postData)) {
                        // The caller's map is overwritten here, so the postData value appended
                        // below, and seen by the caller afterwards, is the reordered digest rather
                        // than the raw body.
                        map.put(key, md5Signature(postData));
                    }
                }
                if (!"".equals(str)) {
                    str = StringHelper.concatTwo(str, "||");
                }
                StringBuilder buildThree = StringHelper.buildThree(str, key, "=");
                buildThree.append(map.get(key));
                str = buildThree.toString();
            }
        }
        try {
            return SignEncryptor.getInstance().encrypt(str);
        } catch (Exception e) {
            StringBuilder newBuilderWith = StringHelper.newBuilderWith("Exception Errorcode ");
            return StringHelper.appendExceptionMessage(e, newBuilderWith);
        }
    }

    private static String signWithSecurity(Map<String, String> map, TuyaApiParams tuyaApiParams) {
        List linkedList = new LinkedList(map.keySet());
        Collections.sort(linkedList);
        String str = "";
        Iterator it = linkedList.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            String key = (String) it.next();
            // sid, postData and time are kept out of the joined pairs because they are appended
            // separately below.
            if (SIGN_PARAM_KEYS.contains(key) && !TextUtils.isEmpty(map.get(key)) && !key.equals("sid") && !key.equals("postData") && !key.equals("time")) {
                if (!"".equals(str)) {
                    str = StringHelper.concatTwo(str, "||");
                }
                StringBuilder buildThree = StringHelper.buildThree(str, key, "=");
                buildThree.append(map.get(key));
                str = buildThree.toString();
            }
        }
        StringBuilder sb = new StringBuilder(32);
        // With a session, the signed text is ecode, app secret, pairs and session; without one, it
        // is app secret and pairs. Both end with the postData digest and the time value, and a
        // missing time appends the text "null".
        if (tuyaApiParams.isSessionRequire()) {
            sb.append(tuyaApiParams.getEcode());
            sb.append(TuyaSmartNetWork.mAppSecret);
            sb.append(str);
            sb.append(tuyaApiParams.getSession());
        } else {
            sb.append(TuyaSmartNetWork.mAppSecret);
            sb.append(str);
        }
        sb.append(md5Signature(map.get("postData")));
        sb.append(map.get("time"));
        try {
            // On JAQException the result is "JAQException Errorcode " followed by the error code,
            // not a signature.
            return new SecuritySignature(TuyaSmartNetWork.getAppContext()).sign(sb.toString(), TuyaSmartNetWork.mAppSecret);
        } catch (JAQException e) {
            StringBuilder newBuilderWith = StringHelper.newBuilderWith("JAQException Errorcode ");
            newBuilderWith.append(e.getErrorCode());
            return newBuilderWith.toString();
        }
    }

    // Rearranges the 8-character blocks of the digest
    private static String reorderMd5(String str) {
        String substring = StringUtils.substring(str, 0, 8);
        String substring2 = StringUtils.substring(str, 8, 24);
        String substring3 = StringUtils.substring(substring2, 0, 8);
        String substring4 = StringUtils.substring(substring2, 8, 16);
        String substring5 = StringUtils.substring(str, 24, 32);
        // Blocks go out second, first, fourth, third: AAAAAAAABBBBBBBBCCCCCCCCDDDDDDDD is passed
        // on as the blocks B, A, D, C.
        return StringHelper.concatFour(substring3, substring, substring5, substring4);
    }
}
