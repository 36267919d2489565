package com.evdaro.w.installer.dev;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose string values are stored AES-encrypted (hex), with a key made from the
 * device's ANDROID_ID.
 */
public class SecureSharedPreferences {
	protected SharedPreferences preferences;
	private final SecretKeySpec key;

	public SecureSharedPreferences(Context context, String preferenceName) {
		preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		String seed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "w";
		byte[] raw;
		try {
			raw = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)), 16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		key = new SecretKeySpec(raw, "AES");
	}

	public void putString(String name, String value) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] enc = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : enc) {
				sb.append(String.format("%02X", b));
			}
			preferences.edit().putString(name, sb.toString()).commit();
		} catch (Exception e) {
			// the value is not stored
		}
	}

	/** The stored value, or defaultValue when none is stored or it cannot be decrypted. */
	public String getString(String name, String defaultValue) {
		String hex = preferences.getString(name, null);
		if (hex == null) {
			return defaultValue;
		}
		try {
			byte[] enc = new byte[hex.length() / 2];
			for (int i = 0; i < enc.length; i++) {
				enc[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(enc), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public void remove(String name) {
		preferences.edit().remove(name).commit();
	}
}
