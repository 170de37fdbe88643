package com.xiaomi.gamecenter.sdk.utils;

import com.xiaomi.gamecenter.reportsdk.util.XorCipher;

import java.nio.charset.StandardCharsets;

/** XOR with the repeated key (decrypt == encrypt); an empty key leaves the data unchanged. */
public class CipherUtils {
    public static byte[] encrypt(byte[] data, byte[] key) {
        // A null or empty key returns the caller's own array, not a copy.
        if (key == null || key.length == 0) {
            return data;
        }
        return XorCipher.xorBytes(data, key);
    }

    public static byte[] encrypt(String data, byte[] key) {
        // A null string stays null; text is turned into UTF-8 bytes before the XOR.
        return encrypt(data == null ? null : data.getBytes(StandardCharsets.UTF_8), key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return encrypt(data, key);
    }
}
