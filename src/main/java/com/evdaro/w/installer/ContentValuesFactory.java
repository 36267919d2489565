/*
 * Converts ContentValues between a launcher form and a database form. forDB keeps the columns
 * listed in keys, renames _id to l_id and Java-serializes every remaining entry into one HashMap
 * stored under extras. forLauncher copies the stored values, expands that extras blob back into
 * separate entries and renames l_id back to _id. Both paths write through addValue, so only value
 * types that ContentValues accepts survive the round trip.
 */
package com.evdaro.w.installer;

import android.content.ContentValues;

import com.evdaro.id.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ContentValuesFactory {
	
	private static Logger log = Logger.getLogger(ContentValuesFactory.class);
	
	/**
	 * Columns that forDB stores directly; any other key except _id is packed into extras.
	 */
	static Set<String> keys = null;
	
	static {

		// TODO test each one of these keys
		keys = new HashSet<String>();
		keys.add("packId"); 
		keys.add("title");
		keys.add("intent");
		keys.add("itemType");
		keys.add("iconType");
		keys.add("iconPackage");
		keys.add("iconResource");
		keys.add("icon");
		keys.add("container");
		keys.add("screen");
		keys.add("cellX");
		keys.add("cellY");
		keys.add("spanX");
		keys.add("spanY");
		keys.add("appWidgetId");
		keys.add("uri");
		keys.add("displayMode");
		keys.add("isShortcut");
		keys.add("widgetPkgName");
		keys.add("widgetClsName");
	
	}
	

	
	
	/**
	 * Expands the serialized extras into separate values and maps l_id back to _id
	 * @param cv the values as stored in the database
	 * @return the values for the launcher, or null if cv is null
	 */
	public static ContentValues forLauncher(ContentValues cv) {
		ContentValues newContentValues = null;

		if(cv != null) {

			newContentValues = new ContentValues();
			// The loop iterates over cv while removing and adding keys only on this copy, so the
			// set being iterated is never modified.
			newContentValues.putAll(cv);

			for (Map.Entry<String, Object> e : cv.valueSet()) {
				log.d("forLauncher: key: " + e.getKey() + " value: " + e.getValue());
				if("extras".equals(e.getKey()) ) {
					try {
						byte[] extras = newContentValues.getAsByteArray("extras");
						// extras is removed before it is read, so if deserializing fails the
						// result has neither the blob nor its expanded entries.
						newContentValues.remove("extras");

						ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(extras));
						@SuppressWarnings("unchecked")
						HashMap<String,Object> m = (HashMap<String,Object>)ois.readObject();
						for ( String k : m.keySet())
							addValue(newContentValues, k, m.get(k));
					} catch (Exception ea) {
						ea.printStackTrace();
					}
				}
				
				if("l_id".equals(e.getKey())) {
					newContentValues.remove("l_id");
					// This cast requires l_id to hold an Integer; a value of another type makes it
					// throw.
					newContentValues.put("_id",(Integer) e.getValue());
				}
			}
		
		}

		return newContentValues;
	}

	/**
	 * Keeps the known columns, stores _id as l_id and serializes all other values into extras
	 * @param cv the values from the launcher
	 * @return the values for the database, or null if cv is null
	 */
	public static ContentValues forDB(ContentValues cv) {
		ContentValues newContentValues = null;

		if(cv != null) {

			HashMap<String,Object> ext = new HashMap<String,Object>();
			newContentValues = new ContentValues();
			for (Map.Entry<String, Object> e : cv.valueSet()) {
				log.d("forDB: key: " + e.getKey() + " value: " + e.getValue());
				// Example: {title="Mail", _id=5, foo=1} becomes title="Mail", l_id=5 and extras
				// holding the serialized map {foo=1}.
				if ( keys.contains(e.getKey()))
				{
					addValue(newContentValues, e.getKey(), e.getValue());
				}
				else  {
					if("_id".equals(e.getKey())) {
						log.d("Converting _id to l_id");
						addValue(newContentValues, "l_id", e.getValue());
					} else {
						ext.put(e.getKey(),e.getValue());

					}
				}
			}
			// When every key is either in keys or is _id, no extras column is written at all.
			if ( ! ext.isEmpty() )
			{
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					serializeToOutputStream(ext, baos);
					// If serialization fails, the exception is printed and the values are returned
					// without extras, so the unknown keys are lost.
					newContentValues.put("extras", baos.toByteArray());	
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		return newContentValues;
	}


	private static void addValue(ContentValues newContentValues, String key,
			Object value) {

		// null becomes an explicit column NULL; a value of any type not checked below is skipped
		// without a trace.
		if(value == null) {
			newContentValues.putNull(key);
		} else if(value instanceof Boolean) {
			newContentValues.put(key, (Boolean) value);
		} else if(value instanceof Byte) {
			newContentValues.put(key, (Byte) value);
		} else if(value instanceof byte[]) {
			newContentValues.put(key, (byte[]) value);
		} else if(value instanceof Double) {
			newContentValues.put(key, (Double) value);
		} else if(value instanceof Float) {
			newContentValues.put(key, (Float) value);
		} else if(value instanceof Integer) {
			newContentValues.put(key, (Integer) value);
		} else if(value instanceof Long) {
			newContentValues.put(key, (Long) value);
		} else if(value instanceof Short) {
			newContentValues.put(key, (Short) value);
		} else if(value instanceof String) {
			newContentValues.put(key, (String) value);
		}
	}


	private static  void serializeToOutputStream ( Object ser , OutputStream os ) throws IOException
	{
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(os);
			oos.writeObject(ser);
			// Closing oos also closes os; a ByteArrayOutputStream still returns its bytes after
			// close, which forDB relies on.
			oos.flush();
		} finally {
			oos.close();
		}

	}

}
