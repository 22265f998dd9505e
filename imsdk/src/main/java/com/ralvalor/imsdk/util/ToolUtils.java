/*
 * Small static helpers: the reserved session flag for @-reminders, null-safe string checks through
 * Android TextUtils, lenient long conversion, the server clock offset, and an MD5 check of a file
 * against a hex string.
 */
package com.ralvalor.imsdk.util;

import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 工具类
 */
public class ToolUtils {

    // @提醒会话的会话标识
    private static final String RESIDENT_TAG = "im_resident_remind";

    public static String getResidentTag() {
        return RESIDENT_TAG;
    }

    public static boolean isEmpty(String str) {
        // True for null or length 0; a string of spaces is not empty.
        return TextUtils.isEmpty(str);
    }

    public static boolean equals(String a, String b) {
        // Null-safe, so two nulls count as equal.
        return TextUtils.equals(a, b);
    }

    /**
     * 转换为long，无法转换时返回0
     *
     * @param obj 数字或数字字符串
     */
    public static long getLong(Object obj) {
        // Numbers are truncated, so 3.9 gives 3. Anything else goes through its string form, so
        // null becomes "null" and gives 0.
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(obj));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * 服务器时间与本地时间的差值
     *
     * @param serverTime 服务器时间
     */
    public static long getTimeDistance(long serverTime) {
        // Positive when the server is ahead. A server time of 10500 at local time 10000 gives 500,
        // and adding that to the local time gives the server time again.
        return serverTime - System.currentTimeMillis();
    }

    /**
     * 文件的MD5与给定的MD5是否一致
     *
     * @param path 文件路径
     * @param md5  MD5（十六进制）
     */
    public static boolean fileCorrect(String path, String md5) {
        if (isEmpty(path) || isEmpty(md5)) {
            return false;
        }
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
            // %032x pads with leading zeros, so a digest starting with zero bytes still gives 32
            // digits. equalsIgnoreCase accepts the given MD5 in either letter case.
            String local = String.format("%032x", new BigInteger(1, digest.digest()));
            return local.equalsIgnoreCase(md5);
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
    }
}
