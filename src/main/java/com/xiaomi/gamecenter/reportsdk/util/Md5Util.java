package com.xiaomi.gamecenter.reportsdk.util;

import java.security.MessageDigest;

public final class Md5Util {

	public static String md5Hex(byte[] deviceIdentify) {

		if (deviceIdentify != null) {
			try {
				MessageDigest has = MessageDigest.getInstance("MD5");
				has.update(deviceIdentify);
				StringBuffer buffer = new StringBuffer();
				byte[] tmp = has.digest();
				int num = 0;
				for (int i = 0; i < tmp.length; i++) {
					num = (int) tmp[i];
					if (num < 0) {
						num = 256 + num;
					}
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

	public static String md5Short(byte[] enterpriseID) {

		if (enterpriseID != null) {
			try {
				String result = null;
				MessageDigest has = MessageDigest.getInstance("MD5");
				has.update(enterpriseID);
				StringBuffer buffer = new StringBuffer();
				byte[] tmp = has.digest();
				int num = 0;
				for (int i = 0; i < tmp.length; i++) {
					num = (int) tmp[i];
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
