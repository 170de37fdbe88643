package com.xiaomi.gamecenter.sdk.utils;

import com.xiaomi.gamecenter.reportsdk.util.Md5Util;

import java.nio.charset.StandardCharsets;

public class SignUtils {
    /** Lowercase hex MD5 of the data followed by the salt (UTF-8). */
    public static String sign(byte[] data, String salt) {
        // data and salt must be non-null. Data comes before salt; swapping them changes every
        // signature.
        byte[] s = salt.getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[data.length + s.length];
        System.arraycopy(data, 0, all, 0, data.length);
        System.arraycopy(s, 0, all, data.length, s.length);
        return Md5Util.md5Hex(all);
    }
}
