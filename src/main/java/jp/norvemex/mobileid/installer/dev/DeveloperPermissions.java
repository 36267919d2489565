/*
 * Holds developer feature flags (load from URL, SD or cable, edit URL), a default URL and an
 * expiry time, stored as JSON in a SecureSharedPreferences store named z1 under key z2. The
 * constructor reads the stored JSON and applies it without saving again; loadFromJSON with toSave
 * true writes back the merged state. Static methods gate a time-limited developer mode. A
 * passphrase that matches a base64 entry from config turns it on through Preferences, and
 * isDeveloperModeEnabled turns it off once the configured number of hours has passed.
 */
package jp.norvemex.mobileid.installer.dev;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeveloperPermissions{
	protected SecureSharedPreferences preferences;

	private static Logger log = Logger.getLogger(DeveloperPermissions.class);
	/**
	 * Read by the field initializers below, so allowedEditURL and allowedLoadCable take its value
	 * at construction. Setting it to true in isDevModePassPhraseValid affects only instances
	 * created afterwards.
	 */
	public static boolean DEV_BUILD = false;
	
	private static final String PREFS_STORE_NAME = "z1";
	private static final String PREFS_FIELDS_PERMISSIONS = "z2";
	
	private static final String JSON_FIELD_LOAD_URL = "lUrl";
	private static final String JSON_FIELD_LOAD_SD = "lSd";
	private static final String JSON_FIELD_LOAD_CABLE = "lc";
	private static final String JSON_FIELD_EDIT_URL = "eUrl";
	private static final String JSON_FIELD_DEFAULT_URL = "dUrl";
	private static final String JSON_FIELD_EXPIRES = "tLive";
	
	/**
	 * These defaults stay in force when nothing is stored or a key is absent from the JSON.
	 */
	private boolean allowedEditURL = DEV_BUILD;
	private boolean allowedLoadSD = true;
	private boolean allowedLoadURL = true;
	private boolean allowedLoadCable = DEV_BUILD;
	
	private String defaultURL = "http://";
	private long expiresAt = -1;

	/**
	 * Set to true only after a successful parse.
	 */
	boolean permissionsLoaded = false;
	
	public DeveloperPermissions(Context context){
		preferences = new SecureSharedPreferences(context, PREFS_STORE_NAME);
        // Yields null both when nothing is stored and when the stored value cannot be decrypted,
        // because the null default is returned.
        String result = preferences.getString(PREFS_FIELDS_PERMISSIONS, null);
    	if(result != null){
    		loadFromJSON(result, false);
    	}
    	else{
    		permissionsLoaded = false;
    		log.i("Permissions MUST HAVE BEEN NULL");
    	}
    	// toLog calls toDebugString, which calls isDeveloperModeEnabled, so with debug logging on,
    	// construction can reset an expired developer mode.
    	toLog("DeveloperPermissions.Construct");
	}
	
	public String getDefaultURL() { return defaultURL; }
	public boolean isAllowedEditURL() { return allowedEditURL; }
	public boolean isAllowedLoadSD() { return allowedLoadSD; }
	public boolean isAllowedLoadURL() { return allowedLoadURL; }
	public boolean isAllowedLoadCable() { return allowedLoadCable; }
	
	public boolean isDeveloperModeEnabled(){
		boolean enabled = false;
		if(Preferences.getDevModeEnabled()){

			long enabledAt 	= Preferences.getDevModeEnabledTs();
			int duration    = ConfigItems.getValueAsInt("devModeDuration");
			// The duration is in hours and converted to milliseconds. For example, 24 hours gives
			// 86,400,000 ms, so a mode enabled at T holds while now is at most T plus 86,400,000.
			// The product is int arithmetic and stays exact only up to 596 hours.
			enabled = (enabledAt + duration * 60 * 60 * 1000) >= System.currentTimeMillis();
			//if time has not expired, just return enabled result
			//if time has expired, return existing dev mode disabled

			if(!enabled){
				log.v("isDeveloperModeEnabled(): time has expired; passphrase must be resent via search.");
				// Clearing the flag makes later calls return false without the time check until a
				// passphrase is accepted again.
				resetDevMode();
			}

		}
		return enabled;
	}
	
	/**
	 * Each key is accumulated once on a fresh object, so it acts like put. The keys match the
	 * names loadFromJSON reads back.
	 */
	private String toJSON(){
		JSONObject array = new JSONObject();
		try{
		    	array.accumulate(JSON_FIELD_DEFAULT_URL,	defaultURL);
		        array.accumulate(JSON_FIELD_EDIT_URL, 		allowedEditURL);
		        array.accumulate(JSON_FIELD_LOAD_SD, 		allowedLoadSD);
		        array.accumulate(JSON_FIELD_LOAD_URL, 		allowedLoadURL);
		        array.accumulate(JSON_FIELD_LOAD_CABLE, 	allowedLoadCable);
		        array.accumulate(JSON_FIELD_EXPIRES, 		expiresAt);
		    }
		    catch (JSONException e) {
		        e.printStackTrace();
		    }
		    return array.toString();
	}
	
	
	public void loadFromJSON(final String json, boolean toSave) {
		JSONObject tempObj = null;
		// Snapshot of all six fields so that a parse error can restore them together.
		final boolean prevLoadURL = allowedLoadURL, prevLoadSD = allowedLoadSD;
		final boolean prevLoadCable = allowedLoadCable, prevEditURL = allowedEditURL;
		final String prevDefaultURL = defaultURL;
		final long prevExpiresAt = expiresAt;
	    try {
	         tempObj = new JSONObject(json);
	        	 JSONArray jsonName 	= tempObj.names();
	        	 // Keys are matched case-insensitively, but values are read by the exact constant.
	        	 // For example, a key "LURL" enters the lUrl branch, getBoolean("lUrl") throws
	        	 // JSONException, and every field is rolled back.
	        	 for (int nameIdx = 0; nameIdx < jsonName.length(); nameIdx++) {
	                 String name = jsonName.getString(nameIdx);
	                 if(name.equalsIgnoreCase(JSON_FIELD_LOAD_URL)){
	                	 allowedLoadURL = tempObj.getBoolean(JSON_FIELD_LOAD_URL);
	                 }
	                 else if(name.equalsIgnoreCase(JSON_FIELD_LOAD_SD)){
	                	 allowedLoadSD = tempObj.getBoolean(JSON_FIELD_LOAD_SD);
	                 }
	                 else if(name.equalsIgnoreCase(JSON_FIELD_LOAD_CABLE)){
	                	 allowedLoadCable = tempObj.getBoolean(JSON_FIELD_LOAD_CABLE);
	                 }
	                 else if(name.equalsIgnoreCase(JSON_FIELD_EDIT_URL)){
	                	 allowedEditURL =  tempObj.getBoolean(JSON_FIELD_EDIT_URL);
	                 }
	                 else if(name.equalsIgnoreCase(JSON_FIELD_DEFAULT_URL)){
	                	 defaultURL = tempObj.getString(JSON_FIELD_DEFAULT_URL);
	                 }
	                 else if(name.equalsIgnoreCase(JSON_FIELD_EXPIRES)){
	                	 expiresAt =  tempObj.getLong(JSON_FIELD_EXPIRES);
	                 }
	                 else{
	                	 // Unknown keys are only logged and otherwise ignored.
	                	 log.d("****** UNKNOWN JSON NAME******* " + name + "\n");
	                 }
	             }
	        // Saves the merged state of all fields, not the input string, so keys absent from the
	        // input persist with their current values.
	        if(toSave){
	        	preferences.putString(PREFS_FIELDS_PERMISSIONS, toJSON());
	        }
	        permissionsLoaded = true;
	    }
	    catch (JSONException e) {
	        // Fields already applied before the error are undone; permissionsLoaded keeps its
	        // earlier value.
	        allowedLoadURL = prevLoadURL;
	        allowedLoadSD = prevLoadSD;
	        allowedLoadCable = prevLoadCable;
	        allowedEditURL = prevEditURL;
	        defaultURL = prevDefaultURL;
	        expiresAt = prevExpiresAt;
	        log.i("loadFromJSON(): invalid permissions JSON; previous permissions kept.");
	        e.printStackTrace();
	    }
	}
	public void toLog(String from){
		// Returns at once when debug logging is off, so toDebugString and its developer-mode check
		// do not run.
		if(!log.isLoggable(Log.DEBUG))
		    return ;
		
		log.d("*****************************************");
		log.d("*     " + from);
		log.d("*****************************************");
		log.d(toDebugString());
		log.d("*****************************************");
	}

	public String toDebugString(){
		StringBuffer result = new StringBuffer();
		long currentTime = System.currentTimeMillis();
		result.append("*Dev_Mode_Enabled=").append(isDeveloperModeEnabled()).append("\n");
		result.append("*load from URL=").append(isAllowedLoadURL()).append("\n");
		result.append("*edit URL=").    append(isAllowedEditURL()).append("\n");
		result.append("*load from SD=").append(isAllowedLoadSD()).append("\n");
		result.append("*load from cable=").append(isAllowedLoadCable()).append("\n");
		result.append("*default URL=").  append(getDefaultURL()).append("\n");
		// The span runs from expiresAt to now; with the -1 default it is measured from the epoch.
		result.append("*Expires=").      append("(").
									    append(DateUtils.getRelativeTimeSpanString(expiresAt, currentTime,0)).
									    append(")").append("\n");
		
		return result.toString();
	}
	
	public static boolean isDevModePassPhraseValid(String inPhrase){
		// Null or empty input never matches and changes nothing.
		if ((inPhrase == null) || (inPhrase.length() == 0))
			return false;
		
		boolean bMatch = false;
		
		ArrayList<String>aProps = ConfigItems.getValueAsList("devModePassPhrase");
		
		if (aProps != null && aProps.size() > 0){
			for (String strProp : aProps){
				// Each config entry is base64-decoded and compared by exact, case-sensitive
				// equality. The first match ends the search.
				if (Util.base64Decode(strProp).equals(inPhrase)){
					bMatch = true;
					break;
				}
			}
		}
		
		// A match enables developer mode and sets DEV_BUILD for instances created later.
		if (bMatch){
			Preferences.setDevModeEnabled(true);
			DeveloperPermissions.DEV_BUILD = true;
		}
		
		return bMatch;
	}

	/**
	 * Clears only the preference flag; DEV_BUILD keeps its current value.
	 */
	public static void resetDevMode(){
		Preferences.setDevModeEnabled(false);
	}
}
