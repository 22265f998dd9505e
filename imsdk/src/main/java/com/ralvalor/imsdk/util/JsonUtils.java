/*
 * Shares one Gson instance and offers lookup of a single top-level key in a JSON object string.
 * Parse failures, a non-object root, and missing or JSON-null keys all reach get as null.
 * getString and getLong turn that null into null and 0.
 */
package com.ralvalor.imsdk.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ralvalor.imsdk.logger.Logger;

/**
 * json工具类
 */
public class JsonUtils {

    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }

    /**
     * 将json转换成对应的对象，转换失败返回null
     */
    public static <T> T mapGson(String str, Class<T> type) {
        return JsonUtil.mapGson(str, type);
    }

    /**
     * 获取json对象中key对应的字符串，不存在或解析失败返回null
     */
    public static String getString(String json, String key) {
        JsonElement element = get(json, key);
        // Only the parse step is guarded, so an object or array value makes getAsString throw out
        // of this method.
        return element == null ? null : element.getAsString();
    }

    /**
     * 获取json对象中key对应的数值，不存在或解析失败返回0
     */
    public static long getLong(String json, String key) {
        JsonElement element = get(json, key);
        // Example: {"n":5} gives 5 for key n, and a missing n gives 0.
        return element == null ? 0L : element.getAsLong();
    }

    private static JsonElement get(String json, String key) {
        try {
            // Throws on invalid JSON or on a root that is not an object. Both cases are caught
            // below, logged and turned into null.
            JsonElement element = JsonParser.parseString(json).getAsJsonObject().get(key);
            return element == null || element.isJsonNull() ? null : element;
        } catch (Exception e) {
            Logger.getLogger().e("ImSdk json exception " + json);
            return null;
        }
    }
}
