/*
 * Picks the minimum log level. It is verbose only when a companion debug package and a second
 * named package are both installed with equal signing signatures, and debug otherwise.
 */
package jp.norvemex.mobileid.installer.debug;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;

import jp.norvemex.mobileid.installer.R;

public class MobileIDDebugModel{
	private static final String APP_NAME_DEBUGAPP = "jp.norvemex.mobileid.installer.debugapp";
	public static int  getMinLogLevel(Context context){
		// Log.VERBOSE is 2 and Log.DEBUG is 3, so a valid debug app lowers the threshold by one
		// level.
		return hasVaildDebugApp(context) ? Log.VERBOSE : Log.DEBUG;
	}
	
	private static boolean hasVaildDebugApp(Context context){
		boolean result = false;
		String logcat_tag 		 = context.getString(R.string.log_tag);
		PackageManager pm 		 = context.getPackageManager();
		PackageInfo  debugPInfo  = null;
		PackageInfo  installPInfo = null;
		
		// A package that is not installed is only logged, and its info stays null.
		try{
			debugPInfo = pm.getPackageInfo(APP_NAME_DEBUGAPP , PackageManager.GET_SIGNATURES );
		}
		catch(PackageManager.NameNotFoundException ne){
			Log.i(logcat_tag,APP_NAME_DEBUGAPP + " not found.");
		}
		
		try{
			installPInfo = pm.getPackageInfo("com.evdaro.w.installer", PackageManager.GET_SIGNATURES );
		}
		catch(PackageManager.NameNotFoundException ne){
			Log.i(logcat_tag, "com.evdaro.w.installer not found.");
		}
		
		// Both packages must be present. deepEquals compares the signature arrays element by
		// element, so count and order must match as well.
		if(debugPInfo != null && installPInfo != null){
			result = Arrays.deepEquals(debugPInfo.signatures,  installPInfo.signatures);
			if(result){
				Log.i(logcat_tag, "DebugApp signed with valid signatures.");
			}
			else{
				Log.i(logcat_tag, "DebugApp signed with invalid signatures.");
			}
		}
		
		return result;
	}
}
