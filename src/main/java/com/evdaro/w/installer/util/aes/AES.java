package com.evdaro.w.installer.util.aes;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in ECB mode over text: the key comes as a string of '0'/'1' digits, read in groups of
 * {@code bitsPerChar} digits a byte; the text is padded with zero bytes to whole blocks and the
 * cipher text is written as hex digits.
 */
public class AES {
	private final int bitsPerChar;

	public AES(int bitsPerChar) {
		this.bitsPerChar = bitsPerChar;
	}

	public String encrypt(String text, String bitKey, int keyBits) throws InvalidKeyException {
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		byte[] padded = new byte[(plain.length + 15) / 16 * 16];
		System.arraycopy(plain, 0, padded, 0, plain.length);
		byte[] out = run(Cipher.ENCRYPT_MODE, padded, bitKey, keyBits);
		StringBuilder sb = new StringBuilder(out.length * 2);
		for (byte b : out) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/** The text back; the zero bytes of the padding stay at its end. */
	public String decrypt(String hex, String bitKey, int keyBits) throws InvalidKeyException {
		byte[] in = new byte[hex.length() / 2];
		for (int i = 0; i < in.length; i++) {
			in[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(run(Cipher.DECRYPT_MODE, in, bitKey, keyBits), StandardCharsets.UTF_8);
	}

	private byte[] run(int mode, byte[] data, String bitKey, int keyBits) throws InvalidKeyException {
		if (bitKey.length() != keyBits) {
			throw new InvalidKeyException("Key must have " + keyBits + " bits");
		}
		byte[] key = new byte[keyBits / bitsPerChar];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) Integer.parseInt(bitKey.substring(i * bitsPerChar, (i + 1) * bitsPerChar), 2);
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (InvalidKeyException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
