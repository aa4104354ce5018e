/*
 * Wraps android.util.Base64: encoding never inserts line breaks, and decoding uses DEFAULT flags,
 * which also accept wrapped input.
 */
package com.obvador.xiaomib.object;

/***
 * 标准Base64，不换行
 *
 */
public class Base64 {
	public static byte[] encodebyte(byte[] data) {
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
