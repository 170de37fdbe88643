/*
 * Computes the MD5 digest of a byte array and renders it as lowercase hex. md5Hex returns all 32
 * characters and md5Short returns the middle 16. Both return null for null input, and also when
 * hashing throws, after printing the stack trace.
 */
package com.xiaomi.gamecenter.reportsdk.util;

import java.security.MessageDigest;

public final class Md5Util {

	public static String md5Hex(byte[] data) {

		if (data != null) {
			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(data);
				StringBuffer buffer = new StringBuffer();
				byte[] hash = md5.digest();
				int num = 0;
				for (int i = 0; i < hash.length; i++) {
					// Widens the signed byte to the range 0..255. For example, -1 becomes 256 + -1
					// = 255, which prints as ff.
					num = (int) hash[i];
					if (num < 0) {
						num = 256 + num;
					}
					// Pads values below 16 so that every byte takes exactly two characters. For
					// example, 10 prints as 0a, which keeps the result 32 characters long.
					if (num < 16) {
						buffer.append("0");
					}
					buffer.append(Integer.toHexString(num));
				}

				return buffer.toString();

			} catch (Throwable exception) {
				exception.printStackTrace();
			}
		}

		return null;
	}

	public static String md5Short(byte[] data) {

		if (data != null) {
			try {
				String result = null;
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(data);
				StringBuffer buffer = new StringBuffer();
				byte[] hash = md5.digest();
				int num = 0;
				for (int i = 0; i < hash.length; i++) {
					num = (int) hash[i];
					if (num < 0) {
						num = 256 + num;
					}
					if (num < 16) {
						buffer.append("0");
					}
					buffer.append(Integer.toHexString(num));
				}

				result = buffer.toString();
				if (result.length() >= 24) {
					// MD5 always yields 32 hex characters here, so this keeps indexes 8 to 23, the
					// middle 16.
					result = result.substring(8, 24);
				}

				return result;

			} catch (Throwable exception) {
				exception.printStackTrace();
			}
		}

		return null;
	}
}
