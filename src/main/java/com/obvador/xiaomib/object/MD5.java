/*
 * Hex-encodes an MD5 digest: each of the 16 bytes becomes two lowercase digits, and checked
 * failures are rethrown unchecked.
 */
package com.obvador.xiaomib.object;

import java.security.MessageDigest;

public class MD5 {
	// UTF-8文本的MD5，32位小写十六进制
	public static String getCodeMd5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xFF));
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
