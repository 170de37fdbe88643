package com.xiaomi.gamecenter.sdk.utils;

import android.util.Base64;

/** Standard Base64 alphabet with '=' padding; encodes without line wraps. */
public class Base64Util {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        // Decoding skips line breaks, so wrapped text decodes the same as NO_WRAP output.
        return Base64.decode(text, Base64.DEFAULT);
    }
}
