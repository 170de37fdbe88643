package com.xiaomi.gamecenter.sdk.hy.dj.codec;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {
    public static Invoker hookDispatcher;

    public static byte[] md5(byte[] bArr) {
        // A handled dispatch returns its value without hashing anything.
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{bArr}, null, hookDispatcher, true, 796, new Class[]{byte[].class}, byte[].class);
        if (result.handled) {
            return (byte[]) result.result;
        }
        // A null input gives null. A missing MD5 provider also gives null, after logging the stack
        // trace.
        if (bArr != null) {
            try {
                MessageDigest instance = MessageDigest.getInstance("MD5");
                instance.update(bArr);
                // digest() returns the 16-byte hash and resets the instance.
                return instance.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
