package jp.norvemex.mobileid.installer.util;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

import jp.norvemex.mobileid.a.Logger;

/**
 * Stores and restores arbitrary objects in SharedPreferences as Base64 text of Java serialization
 * bytes. ObjectToString and StringTOObject must keep using the same Base64 flags so each can read
 * the other's output.
 */
public class SerializeUtil {
	
	private static final Logger log = Logger.getLogger(SerializeUtil.class);

	/**
	 * Serializable instance obtainment method of SharedPreferences 
	 * @param key preference key
	 * @param pref SharedPreferences to retrieve from
	 * @return Serializable object
	 */
	public static Object getSerializePref(String key, SharedPreferences pref) {
		log.d("getSerializePref() ");

		Object object = null;

		try {
			// A missing key yields "{}". That is 2 bytes, below StringTOObject's 3-byte minimum,
			// so it returns null without decoding.
			object = SerializeUtil.StringTOObject(pref.getString(key, "{}"));
			log.d("getSerializePref() object:" + object);
			return object;
		} catch (StreamCorruptedException e) {
			log.w("getSerializePref()", e);
		} catch (IOException e) {
			log.w("getSerializePref()", e);
		} catch (ClassNotFoundException e) {
			log.w("getSerializePref()", e);
		} catch (Exception e) {
			log.w("getSerializePref()", e);
		}

		return null;
	}

	/**
	 * Serialize object and convert into String<br/>
	 * @param serializeObject Serializable object
	 * @return String
	 * @throws IOException if the object cannot be serialized
	 */
	public static String ObjectToString(Object serializeObject) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ObjectOutputStream oo = new ObjectOutputStream(bo);
		oo.writeObject(serializeObject);
		byte[] bytes = bo.toByteArray();
		oo.close();
		bo.close();

		// Base64.DEFAULT wraps lines. The decoder accepts this because StringTOObject also uses
		// DEFAULT.
		ByteArrayOutputStream base64Stream = new ByteArrayOutputStream();
		Base64OutputStream bs = new Base64OutputStream(base64Stream, Base64.DEFAULT);
		bs.write(bytes);
		bs.close();
		base64Stream.close();

		return new String(base64Stream.toByteArray());
	}

	/**
	 * Convert to Java object instance by deserializing data in the String
	 * @return Object
	 * @throws IOException If the specified stream is invalid
	 * @throws ClassNotFoundException Unable to find the appropriate class of serialized data 
	 */
	public static Object StringTOObject(String str) throws IOException, ClassNotFoundException {
		byte [] bytes = str.getBytes();
		
		// Values shorter than 3 bytes, including the "{}" default from getSerializePref, count as
		// "nothing stored" rather than an error.
		if (bytes.length < 3) {
            log.d("StringTOObject() bytes.length < 3");
			return null;
		}

		ByteArrayInputStream base64Stream = new ByteArrayInputStream(bytes);
		Base64InputStream b = new Base64InputStream(base64Stream, Base64.DEFAULT);
		ObjectInputStream ois = new ObjectInputStream(b);
		Object ret = ois.readObject();
		ois.close();
		return ret;
	}
}
