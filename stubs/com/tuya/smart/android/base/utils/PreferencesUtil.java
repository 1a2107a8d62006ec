// Stand-in for the Tuya Home SDK type com.tuya.smart.android.base.utils.PreferencesUtil: the SDK's preferences, in
// memory; a global key is made (16 random hex characters) the first time it is asked for.
package com.tuya.smart.android.base.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PreferencesUtil {
    static final Map<String, Object> values = new HashMap<>();

    public static String getGlobalPrefrencesKey(String name) {
        return (String) values.computeIfAbsent("key_" + name, k -> UUID.randomUUID().toString().replace("-", "").substring(0, 16));
    }

    public static int getInt(String key) {
        return (Integer) values.getOrDefault(key, 0);
    }

    public static void set(String key, int value) {
        values.put(key, value);
    }

    public static void remove(String key) {
        values.remove(key);
    }
}
