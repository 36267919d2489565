package com.evdaro.w.installer.util;

import android.content.SharedPreferences;
import android.util.Base64;

import com.evdaro.id.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps a Serializable object in SharedPreferences as Base64 text of its serialized bytes.
 */
public class SerializeUtil {
	private static final Logger log = Logger.getLogger(SerializeUtil.class);

	/** The object kept under the key, or null if none is kept or it cannot be read. */
	public static Object getSerializePref(String key, SharedPreferences pref) {
		String s = pref.getString(key, null);
		if (s == null) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.DEFAULT)));
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (Exception e) {
			log.d("getSerializePref()", e);
			return null;
		}
	}

	public static void saveObjectToPref(Serializable object, String key, SharedPreferences pref) {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(object);
			oo.close();
			pref.edit().putString(key, Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT)).commit();
		} catch (Exception e) {
			log.d("saveObjectToPref()", e);
		}
	}
}
