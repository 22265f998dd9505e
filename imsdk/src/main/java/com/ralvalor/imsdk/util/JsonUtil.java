/*
 * Wraps one shared Gson instance that turns objects into JSON and parses JSON strings into a given
 * class, logging bad input and returning null.
 */
package com.ralvalor.imsdk.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ralvalor.imsdk.logger.Logger;

public class JsonUtil {

    private static Gson gson = new Gson();

    public static String toJson(Object src){
        return gson.toJson(src);
    }

    /**
     * 传入json和类，将json转换成对应的对象
     */
    public static <T> T mapGson(String str, Class<T> type) {
        // Null or empty input returns null without calling Gson.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            // The input is trimmed first; only JsonSyntaxException is caught, so other runtime
            // errors from Gson reach the caller.
            return gson.fromJson(str.trim(), TypeToken.get(type).getType());
        } catch (JsonSyntaxException e) {
            Logger.getLogger().e("ImSdk json exception " + str);
        }
        return null;
    }

}
