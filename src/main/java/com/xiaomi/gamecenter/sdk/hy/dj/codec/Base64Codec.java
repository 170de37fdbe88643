/*
 * Base64 encoding and decoding of byte arrays with the URL-safe alphabet. Each method first calls
 * PatchDispatcher.dispatch with its arguments and a method number. If the result comes back
 * handled, its value is returned and the local code is skipped.
 */
package com.xiaomi.gamecenter.sdk.hy.dj.codec;

import android.util.Base64;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

public final class Base64Codec {
    /**
     * Passed to every dispatch call in this class. Both methods dispatch statically, with a null
     * instance.
     */
    public static Invoker hookDispatcher;

    // URL-safe without line wraps; '=' padding is replaced with '.'
    public static String encode(byte[] data) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{data}, null, hookDispatcher, true, 798, new Class[]{byte[].class}, String.class);
        if (result.handled) {
            return (String) result.result;
        }
        // Example: a single input byte encodes to two characters plus "==", so the returned string
        // ends in "..".
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP).replaceAll("=", ".");
    }

    public static byte[] decode(String encoded) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{encoded}, null, hookDispatcher, true, 799, new Class[]{String.class}, byte[].class);
        // URL_SAFE matches the alphabet used by encode.
        return result.handled ? (byte[]) result.result : Base64.decode(encoded, Base64.URL_SAFE);
    }
}
