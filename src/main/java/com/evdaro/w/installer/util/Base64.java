package com.evdaro.w.installer.util;

/**
 * Base64 text of bytes, without line breaks.
 */
public final class Base64 {
	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
