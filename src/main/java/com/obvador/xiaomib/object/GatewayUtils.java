/*
 * Encodes and decodes the safejson strings exchanged with the server. Each byte of the UTF-8 text
 * is shifted by the matching byte of the MD5-derived key, cycling through the key, and the result
 * is Base64-encoded. jsonDecrypt undoes this by Base64-decoding and subtracting the same key
 * bytes.
 */
package com.obvador.xiaomib.object;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class GatewayUtils {
	private static String key = "YOUR_GATEWAY_KEY";
	private static String md5Key = MD5.getCodeMd5(key);


	public static String jsonEncryption(String data){
		try {
			byte[] r_data= data.getBytes("UTF-8");
			byte[] k_data= md5Key.getBytes("UTF-8");
			int total = r_data.length;
			int k_data_length = k_data.length;
			byte[] res = new byte[total];
			for (int i = 0; i < total; i++) {
				byte ch = r_data[i];
				byte key = k_data[i % k_data_length];
				// The sum wraps within a byte: for example, 0x70 + 0x95 gives 0x05, and
				// subtracting 0x95 in jsonDecrypt restores 0x70.
				byte result = (byte)(ch + key);
				res[i] = result;
			}

			res = Base64.encodebyte(res);
			return new String(res, 0, res.length);
		}catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
		return "";
	}


	public static String jsonDecrypt(String str) throws IOException {
		byte[] res = Base64.decode(str.getBytes("UTF-8"));
		byte[] keyTable = md5Key.getBytes("UTF-8");
		int k_data_length = keyTable.length;

		int length = res.length;
		for (int i = 0; i < length; i++) {
			byte ch = res[i];
			byte key = keyTable[i % k_data_length];
			res[i] = (byte)(ch - key);
		}
		return new String(res, 0 , res.length);
	}
}
