package com.xiaomi.gamecenter.sdk.hy.dj.codec;

import android.util.Base64;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

public final class Base64Codec {
    public static Invoker hookDispatcher;

    // URL-safe without line wraps; '=' padding is replaced with '.'
    public static String encode(byte[] data) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{data}, null, hookDispatcher, true, 798, new Class[]{byte[].class}, String.class);
        if (result.handled) {
            return (String) result.result;
        }
        // Flag 10 is URL_SAFE | NO_WRAP, so the output uses '-' and '_' and has no newlines.
        return Base64.encodeToString(data, 10).replaceAll("=", ".");
    }

    public static byte[] decode(String encoded) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{encoded}, null, hookDispatcher, true, 799, new Class[]{String.class}, byte[].class);
        // Flag 8 is URL_SAFE, matching the alphabet used by encode.
        return result.handled ? (byte[]) result.result : Base64.decode(encoded, 8);
    }
}
