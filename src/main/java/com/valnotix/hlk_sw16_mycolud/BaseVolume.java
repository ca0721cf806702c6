/*
 * Converts between byte arrays and lowercase hex text, two characters per byte.
 */
package com.valnotix.hlk_sw16_mycolud;

public class BaseVolume {

	/** 字节数组转十六进制字符串 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// %02x formats a byte as unsigned, so (byte) -86 gives "aa" rather than a signed
			// value.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** 十六进制字符串转字节数组 */
	public static byte[] hexStringToBytes(String hex) {
		// An odd-length string drops its last character.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
