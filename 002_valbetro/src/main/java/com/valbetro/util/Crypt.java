package com.valbetro.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher (AES from the JDK) for values stored in encrypted form, such as the number
 * prefixes of MobileLocator. The same text always gives the same hex string, so stored values
 * can be looked up by their encrypted form.
 */
public class Crypt {
	static final byte[] KEY = "v.Crypt.key.0001".getBytes();

	public static Key getKey() {
		return new SecretKeySpec(KEY, "AES");
	}

	public static String encrypt(Key key, String text) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, key);
		byte[] b = c.doFinal(text.getBytes("UTF-8"));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++)
			sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
		return sb.toString();
	}

	public static String decrypt(Key key, String hex) throws Exception {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, key);
		return new String(c.doFinal(b), "UTF-8");
	}

	public static String decrypt_2(Key key, String hex) throws Exception {
		return decrypt(key, hex);
	}
}
