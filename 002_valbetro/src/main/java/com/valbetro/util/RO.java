package com.valbetro.util;

/** Result holder that the native libraries fill by field name. */
public class RO {
	public byte[] ba1 = new byte[1024];
	public int ba1Len = 0;
	public int i1 = 0;
	public long l1 = 0;
	public long l2 = 0;

	/** The text in ba1[0..ba1Len), GBK as the native side writes it; null when there is none. */
	public String getStr1() {
		if (ba1 == null)
			return null;
		try {
			return new String(ba1, 0, ba1Len, "GBK");
		} catch (java.io.UnsupportedEncodingException e) {
			return null;
		}
	}

	public void setByteArray1(byte[] bytes, int len) {
		ba1 = new byte[Math.max(len + 1, 1024)];
		System.arraycopy(bytes, 0, ba1, 0, len);
		ba1Len = len;
	}
}
