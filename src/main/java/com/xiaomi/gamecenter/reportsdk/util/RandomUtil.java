/*
 * randomInt returns a value in 1..base, where base must be positive. generateId returns md5Short
 * of a random UUID string, which is 16 hex characters.
 */
package com.xiaomi.gamecenter.reportsdk.util;

import java.util.Random;
import java.util.UUID;

public class RandomUtil {

	public static int counter = 1;

	// 产生随机数
	public static int randomInt(int base) {
		return new Random().nextInt(base) + 1;
	}


	// 生成随机ID
	public static String generateId() {
		return Md5Util.md5Short(UUID.randomUUID().toString().getBytes());
	}
}
