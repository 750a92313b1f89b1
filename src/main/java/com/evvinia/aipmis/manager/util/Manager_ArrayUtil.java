/*
 * Byte-array helpers used for hex logging of packets and for encoding CommData content.
 */
package com.evvinia.aipmis.manager.util;

import java.util.Arrays;

/**
 * 字节数组工具
 */
public class Manager_ArrayUtil {

	/**
	 * 两个数组首尾相接
	 */
	public static byte[] join(byte[] first, byte[] second) {
		// copyOf pads the new array with zeros past first, and arraycopy then fills that space
		// with second.
		byte[] joined = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}

	/**
	 * 前 len 个字节的十六进制文本，如 {0x01, 0x2C} 为 "012C"
	 */
	public static String toHexString(byte[] buf, int len) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < len; i++) {
			// %02X keeps leading zeros, so every byte becomes exactly two uppercase digits; a
			// negative byte such as -1 gives FF.
			hex.append(String.format("%02X", buf[i]));
		}
		return hex.toString();
	}
}
