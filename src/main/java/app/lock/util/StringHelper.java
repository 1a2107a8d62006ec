/*
 * Small static helpers that build Tuya ApiParams requests, assemble strings with StringBuilder or
 * concatenation, and put one or two pairs into a raw HashMap. Others read map values into views
 * and comparisons or create a ChunkedPayload. None of the methods keeps state between calls, so
 * they can be used in any order.
 */
package app.lock.util;

import app.util.ActivityUtils;

import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.lock.protocol.ChunkedPayload;
import app.lock.protocol.LockResponseHandler;

import com.tuya.smart.android.base.ApiParams;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;

public class StringHelper {
    
    // === APIParams factory methods ===
    
    public static ApiParams createPostParams(String apiName, String apiVersion,
                                              String paramName, String paramValue) {
        // The request posts one name/value pair and leaves session handling at the ApiParams
        // default.
        ApiParams params = new ApiParams(apiName, apiVersion);
        params.putPostData(paramName, paramValue);
        return params;
    }

    public static ApiParams createSessionParams(String apiName, String apiVersion,
                                                 boolean requiresSession, String paramName,
                                                 String paramValue) {
        ApiParams params = new ApiParams(apiName, apiVersion);
        // Same single pair, with the session requirement set explicitly.
        params.setSessionRequire(requiresSession);
        params.putPostData(paramName, paramValue);
        return params;
    }
    
    public static ApiParams createSessionOnlyParams(String apiName, String apiVersion,
                                                     boolean requiresSession) {
        // Sets only the session flag and adds no post data.
        ApiParams params = new ApiParams(apiName, apiVersion);
        params.setSessionRequire(requiresSession);
        return params;
    }

    // === StringBuilder construction helpers ===
    
    public static StringBuilder newBuilderWith(String wrapper) {
        // append writes a null argument as the text "null".
        return new StringBuilder().append(wrapper);
    }
    
    public static StringBuilder newBuilderWithTwo(String sep1, String sep2) {
        // Unlike append, the StringBuilder(String) constructor throws NullPointerException when
        // sep1 is null.
        return new StringBuilder(sep1).append(sep2);
    }

    public static StringBuilder buildTwo(String str1, String str2) {
        return new StringBuilder().append(str1).append(str2);
    }
    
    public static StringBuilder buildThree(String str1, String str2, String str3) {
        return new StringBuilder().append(str1).append(str2).append(str3);
    }

    public static StringBuilder buildFive(String s1, String s2, String s3, String s4, String s5) {
        return new StringBuilder().append(s1).append(s2).append(s3).append(s4).append(s5);
    }

    // === StringBuilder append helpers ===
    
    public static String appendTwo(StringBuilder builder, String first, String second) {
        // Mutates the caller's builder and returns its whole content, not only the two added
        // parts: a builder holding "a" with "b" and "c" returns "abc".
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }
    
    public static void appendWithChar(StringBuilder builder, String first, char separator, String second) {
        builder.append(first);
        builder.append(separator);
        builder.append(second);
    }
    
    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String data) {
        // Puts the parser's current position text before data, then returns the full builder.
        builder.append(parser.getPositionDescription());
        builder.append(data);
        return builder.toString();
    }

    public static String appendViewInfo(RecyclerView view, StringBuilder builder) {
        builder.append(view);
        return builder.toString();
    }

    public static String appendExceptionMessage(Exception ex, StringBuilder builder) {
        // A null message is appended as "null".
        builder.append(ex.getMessage());
        return builder.toString();
    }
    
    public static String appendElapsedTime(long startMs, StringBuilder builder) {
        // Elapsed time is wall-clock milliseconds, so a start taken 250 ms earlier appends "250".
        long elapsed = System.currentTimeMillis() - startMs;
        builder.append(elapsed);
        return builder.toString();
    }

    // === Map and collection helpers ===
    
    public static HashMap newSingleMap(String key, String value) {
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }
    
    public static HashMap newPairMap(String key1, String val1, String key2, String val2) {
        HashMap map = new HashMap();
        map.put(key1, val1);
        // If key2 equals key1, this overwrites the first value and leaves a single entry.
        map.put(key2, val2);
        return map;
    }

    public static void setMapValueText(Map map, String key, TextView textView) {
        // A missing key or a null value throws NullPointerException at toString. Any stored object
        // is shown through its toString.
        textView.setText(map.get(key).toString());
    }

    public static boolean isMapValueEmpty(Map map, String key) {
        // Same null rule as setMapValueText, with the emptiness test delegated to
        // ActivityUtils.isEmpty.
        return ActivityUtils.isEmpty(map.get(key).toString());
    }

    public static boolean mapValueEquals(Map map, String key, String compareValue) {
        // compareValue must be non-null. The stored value is compared as text, so an Integer 5
        // matches "5".
        return compareValue.equals(map.get(key).toString());
    }

    // === Misc helpers ===
    
    public static String concatIntString(int intVal, String strVal) {
        // Integer first, then text: 3 and "a" give "3a".
        return intVal + strVal;
    }

    public static String getTrimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }
    
    public static float interpolate(float multiplier, float offset, float scale, float coeff) {
        // Shifts, then scales, then adds: (5 - 1) * 2 + 3 = 11.
        return (multiplier - offset) * scale + coeff;
    }

    public static void logError(String tag, Throwable throwable) {
        String msg = tag + throwable;
    }

    // === Type-converting string concat helpers ===
    
    public static String concatInt(String base, int value) {
        // Java string concatenation, so a null base or value becomes the text "null" in this and
        // the helpers below.
        return base + value;
    }
    
    public static String concatLong(String base, long value) {
        return base + value;
    }
    
    public static String concatFragment(String text, Fragment fragment, String suffix) {
        // Inserts the fragment's toString between text and suffix.
        return text + fragment + suffix;
    }
    
    public static String concatTwo(String a, String b) {
        return a + b;
    }
    
    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }
    
    public static String concatFour(String a, String b, String c, String d) {
        return a + b + c + d;
    }

    public static String concatThrowable(String base, Throwable throwable) {
        return base + throwable;
    }

    public static String concatBoolean(String base, boolean value) {
        return base + value;
    }

    public static ChunkedPayload createAdapterWrapper(LockResponseHandler handler, LockResponseHandler delegate, int position) {
        // handler is only null-checked; the payload is built from delegate and position alone.
        Objects.requireNonNull(handler);
        return new ChunkedPayload(delegate, position);
    }
}
