/*
 * Obscures strings by XORing their bytes with a fixed, repeating key and Base64-encoding the
 * result. XOR with the same key undoes itself, so decryptString reverses encryptString.
 * encryptString returns an empty string for null or empty input. Bytes are converted with the
 * platform default charset.
 */
package com.xiaomi.gamecenter.reportsdk.util;

import com.xiaomi.gamecenter.sdk.utils.Base64Util;

public class XorCipher {
	public static final byte KEY[] = "_&L^W%&*20120724#$U%I)M%I^@".getBytes();

	public static String decryptString(String base64str) {
		return new String(xorWithKey(Base64Util.decode(base64str)));
	}

	public static String encryptString(String text) {
		if (text != null && text.length() >= 1) {
			return Base64Util.encode(xorWithKey(text.getBytes()));
		}
		return "";
	}

	public static byte[] xorBytes(byte[] inData, byte[] key) {
		if (null == inData) {
			return null;
		}

		if (null == key) {
			// A null key returns the input array itself, not a copy.
			return inData;
		}

		int inLen = inData.length;
		int keyLen = key.length;

		byte[] outData = new byte[inLen];
		// Walks the input in key-sized blocks, so byte k is XORed with key[k % keyLen]. For
		// example, 5 bytes with a 3-byte key use key[0], key[1], key[2], then key[0], key[1].
		for (int i = 0; i < inLen; i += keyLen) {
			for (int j = 0; j < keyLen; j++) { // 遍历key中每一位
				if (i + j < inLen) {
					outData[i + j] = (byte) (inData[i + j] ^ key[j]); // 异或运算
				} else {
					break;
				}
			}
		}
		return outData;
	}

	// 将源数据与key异或，返回异或后的byte[]
	public static byte[] xorWithKey(byte[] inData) {
		return xorBytes(inData, KEY);
	}
}
