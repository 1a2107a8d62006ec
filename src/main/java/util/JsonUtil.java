/*
 * Converts objects to and from JSON through one shared Gson instance.
 */
package util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class JsonUtil {

    public static Gson gson = new Gson();

    public static <T> String toJson(T src) {
        return gson.toJson(src);
    }

    /**
     * The token keeps generic arguments, so new TypeToken<List<LockInfo>>(){} yields LockInfo
     * elements, which fromJsonClass with List.class cannot.
     */
    public static <T> T fromJson(String json, TypeToken<T> token) {
        return gson.fromJson(json, token.getType());
    }

    public static <T> T fromJsonClass(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

}
