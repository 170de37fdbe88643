/*
 * Computes the MD5 digest of a byte array. As in the other helpers, a handled PatchDispatcher
 * result is returned instead of the local computation.
 */
package com.xiaomi.gamecenter.sdk.hy.dj.codec;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {
    public static Invoker hookDispatcher;

    /**
     * Returns the 16-byte digest, or null when the input is null or the runtime has no MD5
     * provider.
     */
    public static byte[] md5(byte[] data) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{data}, null, hookDispatcher, true, 796, new Class[]{byte[].class}, byte[].class);
        if (result.handled) {
            return (byte[]) result.result;
        }
        // A null input skips hashing and falls through to the null return.
        if (data != null) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(data);
                // digest() returns the 16-byte hash and resets the digest.
                return messageDigest.digest();
            } catch (NoSuchAlgorithmException e) {
                // The missing-algorithm case is only printed and the method returns null, so
                // callers must handle a null digest.
                e.printStackTrace();
            }
        }
        return null;
    }
}
