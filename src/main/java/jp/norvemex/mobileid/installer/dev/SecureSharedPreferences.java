/*
 * Wraps a private SharedPreferences file so that values are stored AES-encrypted and hex-encoded,
 * while keys are stored as given. The AES key comes from a seed string, either passed in or built
 * from the device id. The seed goes into a SHA1PRNG SecureRandom, which then drives a 128-bit key
 * generator. A value written under one seed reads back only when getRawKey yields the same key
 * again. Failures are swallowed: a failed put is dropped, and a failed get returns the default.
 */
package jp.norvemex.mobileid.installer.dev;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SecureSharedPreferences
{
	protected SharedPreferences preferences;
	private String keySeed = "";
	 
	public SecureSharedPreferences(Context context, String preferenceName, String keySeed)
	{
		// A null seed switches to the device-based default; any other seed is used as is.
		if(keySeed == null)
		{
			  generateDefaultKey(context);
		}
		else
		{
			  this.keySeed =  keySeed;
		}
		  preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
	}

	public SecureSharedPreferences(Context context, String preferenceName)
	{
		  this(context, preferenceName, null);
	}
	 
	protected void generateDefaultKey(Context context)
	{
		  // String concatenation turns a null device id into the text "null" before the suffix.
		  keySeed = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId() + "w";
	}

	public void putString(String key, String value)
	{
		try
		{
			// Despite its name, keyEncrypted holds the encrypted value; the preference key itself
			// is stored unencrypted.
			String keyEncrypted = encrypt(keySeed, value);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, keyEncrypted);
			// commit writes synchronously. Because exceptions are swallowed, a failed put leaves
			// any previously stored value in place.
			editor.commit();
		}
		catch(Exception e){}
	}

	public String getString(String key, String defaultValue)
	{
		// When the key is absent, the default itself goes to decrypt. A null default throws and
		// comes back as null, and a default that does not decrypt comes back unchanged.
		String result = preferences.getString(key, defaultValue);
		try
		{
			// a value that cannot be decrypted yields the default value
			defaultValue = decrypt(keySeed, result);
		}
		catch(Exception e){}
		return defaultValue;
	}

	public String encrypt(String saltValue, String inputValue) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// getBytes uses the platform default charset for both the seed and the value, and decrypt
		// relies on the same charset.
		return toHex(encrypt(getRawKey(saltValue.getBytes()), inputValue.getBytes()));
	}

	public  String decrypt(String saltValue, String inputValue) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		return new String(decrypt(getRawKey(saltValue.getBytes()), toByte(inputValue)));
	}

	private byte[] getRawKey(byte[] saltValue) throws NoSuchAlgorithmException
	{
		// A fresh generator and SecureRandom are built on every call, so each encrypt or decrypt
		// derives its key from the seed alone.
		KeyGenerator kgen  = KeyGenerator.getInstance("AES");
		SecureRandom sr    = SecureRandom.getInstance("SHA1PRNG");
		sr.setSeed(saltValue);
		kgen.init(128, sr);
		SecretKey skey     = kgen.generateKey();
		byte[] raw = skey.getEncoded();
		return raw;
	}

	private byte[] encrypt(byte[] raw, byte[] inputValue) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		// The bare "AES" transformation leaves mode and padding to the provider default, and
		// encrypt and decrypt use the same one.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(inputValue);
		return encrypted;
	}

	private byte[] decrypt(byte[] raw, byte[] inputValue) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(inputValue);
		return decrypted;
	}

	public byte[] toByte(String hexString)
	{
		// Two hex digits make one byte, and a trailing odd digit is ignored. For example, "0AFF"
		// gives 0x0A, then Integer.valueOf("FF",16) = 255 and byteValue gives -1. A non-hex digit
		// throws NumberFormatException, which getString catches.
		int len = hexString.length()/2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
		return result;
	}

	public String toHex(byte[] buf)
	{
		// A null buffer encodes as the empty string.
		if (buf == null)
		return "";
		StringBuffer result = new StringBuffer(2*buf.length);
		for (int i = 0; i < buf.length; i++)
		{
			appendHex(result, buf[i]);
		}
		return result.toString();
	}

	private void appendHex(StringBuffer sb, byte b)
	{
		// Writes the high nibble first. The & 0x0f masks off sign extension: for b = -1,
		// (b>>4)&0x0f is 15 and b&0x0f is 15, giving "FF".
		sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
	}

	private static final String HEX = "0123456789ABCDEF";
}
