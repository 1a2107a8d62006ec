// Stand-in for the Tuya Home SDK type com.tuya.smart.android.common.utils.StringUtils: substring with its bounds
// cut to the text; null stays null.
package com.tuya.smart.android.common.utils;

public class StringUtils {
    public static String substring(String text, int start, int end) {
        if (text == null) {
            return null;
        }
        end = Math.min(end, text.length());
        start = Math.max(start, 0);
        return start >= end ? "" : text.substring(start, end);
    }
}
