/*
 * Hashes bytes with MD5 into 32 lowercase hex characters; null is hashed as an empty array.
 */
package com.ll.library.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private MD5() {
	}

	/**
	 * @return 32位小写十六进制摘要(用作缓存文件名)
	 */
	public static String getMD5(byte[] data) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(data == null ? new byte[0] : data);
			char[] out = new char[bytes.length * 2];
			for (int i = 0; i < bytes.length; i++) {
				// High nibble first, then low: the byte -91 (0xa5) gives (-91 >> 4) & 0x0f = 10
				// and -91 & 0x0f = 5, written "a5"; the mask removes sign extension.
				out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
