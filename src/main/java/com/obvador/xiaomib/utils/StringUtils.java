/*
 * Reads a whole file into memory and decodes it as UTF-8; the stream is closed in finally even
 * when reading fails.
 */
package com.obvador.xiaomib.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class StringUtils {
	// 读出整个文件(UTF-8)
	public static String stringFromFile(String path) throws IOException {
		FileInputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// All bytes are collected before decoding, so a multi-byte character split across two
			// reads still decodes correctly.
			while ((len = in.read(buffer)) > 0)
				out.write(buffer, 0, len);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
