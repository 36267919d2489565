/*
 * Holds a set of developer permission flags, a default URL and an expiry time, restored at
 * construction from a JSON string kept in SecureSharedPreferences. loadFromJSON parses that
 * format, updating only the keys present, and can write the merged result back through toJSON.
 * isDeveloperModeEnabled is the gate: it is true whenever the static DEV_BUILD is set, otherwise
 * only until expiresAt, and once expired it deletes the stored entry. toLog, toDebugString and
 * toUserFriendlyMsg render the current state as text.
 */
package com.evdaro.w.installer.dev;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.evdaro.id.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * This Class handles developer permissions.
 * Format for JSON is 
 * {"eUrl":true,"lSd":false,"lUrl":true,"lc":false,"dUrl":"http://...","tLive":1305223900573}
 * 
 * The permissions are kept in secure preferences and expire at "tLive".
 *  
 *  Hydration is from a JSON object.
 *  
 * </pre>
 *
 */
public class DeveloperPermissions {
	private static Logger log = Logger.getLogger(DeveloperPermissions.class);
	
	
	/**
	 * Read at two points: each instance copies it into its four allowed flags when constructed,
	 * while isDeveloperModeEnabled reads it on every call, so enableDevMode after construction
	 * changes only the latter.
	 */
	public static boolean DEV_BUILD = false;
	//the fields of the JSONObject for deserialization
	private static final String JSON_FIELD_EDIT_URL="eUrl";
	private static final String JSON_FIELD_LOAD_SD="lSd";
	private static final String JSON_FIELD_LOAD_URL="lUrl";
	private static final String JSON_FIELD_LOAD_CABLE="lc";
	private static final String JSON_FIELD_DEFAULT_URL="dUrl";
	private static final String JSON_FIELD_EXPIRES="tLive";
	//the file pref store name
	private static final String PREFS_STORE_NAME="z1";
	//the field name of the stored permissions
	private static final 	String PREFS_FIELDS_PERMISSIONS="z2";
	//a flag used to assist in determining when to remove the stored permissions
	boolean permissionsLoaded = false;
	
	protected SecureSharedPreferences preferences;
	
	//a list of flags which indicate what
	//  settings, if any, are allowed to be hydrated from this class.
	private  boolean allowedEditURL = DEV_BUILD == true?true:false;
	private boolean allowedLoadSD = DEV_BUILD == true?true:false;
	private boolean allowedLoadURL = DEV_BUILD == true?true:false;
	private boolean allowedLoadCable = DEV_BUILD == true?true:false;
	private String defaultURL = "http://";
	/**
	 * -1 is already in the past, so with nothing loaded and DEV_BUILD off isDeveloperModeEnabled
	 * returns false.
	 */
	private long expiresAt = -1;

	
	public DeveloperPermissions(Context ctx) {
		
		preferences = new SecureSharedPreferences(ctx,PREFS_STORE_NAME);
		
		String value = preferences.getString(PREFS_FIELDS_PERMISSIONS, null);
		if(value != null) {
			// false because the value just came from the store, so there is nothing to write back.
			loadFromJSON(value,false);
		} else {
			permissionsLoaded = false;
			log.i("Permissions MUST HAVE BEEN NULL");
		}
		// toLog runs toDebugString, which calls isDeveloperModeEnabled, so with debug logging on
		// an expired stored entry is removed during construction.
		toLog("DeveloperPermissions.Construct");
	}
	public static void enableDevMode() {
		DEV_BUILD = true;
	}
	public static void disableDevMode() {
		DEV_BUILD = false;
	}
	public String getDefaultURL() {
		return this.defaultURL;
	}
	public boolean isAllowedEditURL() {
		return this.allowedEditURL;
	}
	public boolean isAllowedLoadSD() {
		return this.allowedLoadSD;
	}
	public boolean isAllowedLoadURL() {
		return this.allowedLoadURL;
	}
	public boolean isAllowedLoadCable() {
		return this.allowedLoadCable;
	}
	public boolean isDeveloperModeEnabled() {
		if(DEV_BUILD) {
			return true;
		} else {
			boolean retVal = true;
			long now = System.currentTimeMillis();
			// Example: with expiresAt 1305223900573 and now 1305223900000 the result is true; from
			// that millisecond on it is false.
			if(now<this.expiresAt) {
				retVal = true;
			} else {
				retVal =false;
				//expired: drop the stored permissions
				if(permissionsLoaded) {
					// Only the stored copy is removed; the in-memory flags and expiresAt stay as
					// loaded.
					preferences.remove(PREFS_FIELDS_PERMISSIONS);		
				}
			}
			return retVal;
		}
	}
	private String toJSON() {
		JSONObject o = new JSONObject();
		try {
			o.accumulate(JSON_FIELD_DEFAULT_URL, defaultURL);
			o.accumulate(JSON_FIELD_EDIT_URL, allowedEditURL);
			o.accumulate(JSON_FIELD_LOAD_SD, allowedLoadSD);
			o.accumulate(JSON_FIELD_LOAD_URL, allowedLoadURL);
			o.accumulate(JSON_FIELD_LOAD_CABLE, allowedLoadCable);
			// All six keys are always written, so a saved copy also carries values that the input
			// JSON left out.
			o.accumulate(JSON_FIELD_EXPIRES, expiresAt);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o.toString();
	}
	/**
	 * Keys match case-insensitively and absent keys keep their current values. A JSONException,
	 * from bad syntax or a wrong value type, is printed and ends the load: fields set before it
	 * stay changed, nothing is saved and permissionsLoaded keeps its old value.
	 */
	public void loadFromJSON(String value,boolean saveToStore) {
		JSONObject o;
		try {
			o = new JSONObject(value);
			JSONArray array = o.names();
			for(int x=0;x<array.length();x++) {
				String name = array.getString(x);
				if(name.equalsIgnoreCase(JSON_FIELD_LOAD_URL)) {
					this.allowedLoadURL = o.getBoolean(name);
				} else if(name.equalsIgnoreCase(JSON_FIELD_LOAD_SD)) {
					this.allowedLoadSD = o.getBoolean(name);
				} else if(name.equalsIgnoreCase(JSON_FIELD_LOAD_CABLE)) {
					this.allowedLoadCable = o.getBoolean(name);
				} else if(name.equalsIgnoreCase(JSON_FIELD_EDIT_URL)) {
					this.allowedEditURL = o.getBoolean(name);
				} else if(name.equalsIgnoreCase(JSON_FIELD_DEFAULT_URL)) {
					this.defaultURL = o.getString(name);
				} else if(name.equalsIgnoreCase(JSON_FIELD_EXPIRES)) {
					this.expiresAt = o.getLong(name);
				} else {
					log.d("****** UNKNOWN JSON NAME******* " + name + "\n");
				}				
			}
			if(saveToStore) {
				// Stores the merged state from toJSON, not the raw input string.
				preferences.putString(PREFS_FIELDS_PERMISSIONS,toJSON());
			}
			permissionsLoaded = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void toLog(String tag) {
		if (log.isLoggable(Log.DEBUG)) {
			log.d("*****************************************");
			log.d("*     " + tag);
			log.d("*****************************************");
			log.d(toDebugString());
			log.d("*****************************************");
		}
	}
	public String toDebugString() {
		StringBuffer out = new StringBuffer();
		out.append("*Dev_Mode_Enabled=" + this.isDeveloperModeEnabled()).append("\n");
		out.append("*load from URL=" + this.isAllowedLoadURL()).append("\n");
		out.append("*edit URL=" + this.isAllowedEditURL()).append("\n");
		out.append("*load from SD=" + this.isAllowedLoadSD()).append("\n");
		out.append("*load from cable=" + this.isAllowedLoadCable()).append("\n");
		out.append("*defult URL=" + this.getDefaultURL()).append("\n");
		// A minResolution of 0 lets the relative span be given in the finest unit, down to
		// seconds.
		out.append("*Expires=" + "(" + DateUtils.getRelativeTimeSpanString(expiresAt, System.currentTimeMillis(), 0)+ ")").append("\n");
		return out.toString();
	}
	public String toUserFriendlyMsg() {
		StringBuffer out = new StringBuffer();
		out.append("*Expires "+ DateUtils.getRelativeTimeSpanString(expiresAt, System.currentTimeMillis(), 0)).append("\n");
		if(this.isAllowedLoadURL()) {
			out.append("*Loading via URL is ENABLED\n");
			// Edit permission is reported only when URL loading is also enabled.
			if(this.isAllowedEditURL()) {
				out.append("*You may edit the URL value\n");
			}
			out.append("*URL=" + this.getDefaultURL()).append("\n");
		}
		if(this.isAllowedLoadSD()) {
			out.append("*Loading from SD card is ENABLED\n");
		}
		if(this.isAllowedLoadCable()) {
			out.append("*Loading from cable is ENABLED\n");
		}
		return out.toString();
	}

}
