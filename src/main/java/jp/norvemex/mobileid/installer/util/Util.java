package jp.norvemex.mobileid.installer.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;
import java.util.TimeZone;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.PackUninstaller;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.WInstallerApp;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerInterface;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.launcher.model.LauncherInfo;
import jp.norvemex.mobileid.installer.mts.MtsCorePackService;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;

/**
 * Provides a set of methods which may be used for several purposes within this application.
 */
public class Util {
	
	/** Log Writer **/
	private static Logger log = Logger.getLogger(Util.class);
	/**
	 * Null until init(). Every method that calls getApplication() needs init() to have run first.
	 */
	private static Application sApp = null;
	private static HashMap<String, Typeface> sLoadedTypefaces = new HashMap<String, Typeface>();
	/**
	 * Stays false until initDebuggableBuildFlag runs from init().
	 */
	private static boolean sDebuggableBuild = false;
	
	private static PackUninstaller pUni = null;
	
	/*
	 * Results of findDownloadTargetAvailabale().
	 */
	public static final int AVAILABLE_IN_INTERNAL = 2; // only internal storage has the needed size
	public static final int AVAILABLE_IN_EXTERNAL = 1;
	public static final int NO_ENOUGH_SPACE = -1;
	
	// font asset path
	private static final String TYPEFACE_ROBOTO_PATH = "fonts/Roboto-Regular.ttf";
	
	/*
	 * String constants for obtaining android registration properties
	 */
	private static final String ANDROID_PROPERTIES_CLASSNAME = "android.os.SystemProperties";

	/**
	 * Stays null if the lookup below fails; getAndroidProp then returns the caller's default.
	 */
	private static Method sGetPropMethod;

	static
	{
		try {
			Class c = Class.forName(ANDROID_PROPERTIES_CLASSNAME);
			sGetPropMethod = c.getMethod("get", String.class, String.class);
		}
		catch (Exception e)
		{
			// A failure is only printed, and the class still loads.
			e.printStackTrace();   
		}
	}
	
	public static PackUninstaller getUninstaller() {
		return pUni;
	}
	
	public static void setContextPackUninstaller(PackUninstaller target) {
		pUni = target;
	}

	/**
	 * Perform needed initialization for this class.
	 *
	 * @param theApp the android.app.Application; code here needs access to
	 *            this process' application.
	 */
	public static void init(Application theApp)
	{
		// Must be set first, because the typeface load below and initDebuggableBuildFlag both go
		// through it.
		sApp = theApp;

		/*
		 * keep the default typeface in the cache so that it can be applied
		 * to text views later on
		 */
		if (sLoadedTypefaces.get(TYPEFACE_ROBOTO_PATH) == null) {
			// A repeated init keeps the Typeface loaded the first time.
			Typeface mRobotoRegular = Typeface.createFromAsset(sApp
					.getResources().getAssets(), TYPEFACE_ROBOTO_PATH);
			sLoadedTypefaces.put(TYPEFACE_ROBOTO_PATH, mRobotoRegular);
		}
		
		initDebuggableBuildFlag();
	}

	/**
	 * prepend ID value to the filename
	 * @param filename
	 * @param Id
	 * @return
	 */
	public static String fileNameToLocal(String filename, String Id) {
		// Filename "a.json" with Id "7" gives "7_a.json"; a null Id becomes "null_a.json".
		return Id+"_"+filename;
	}
	
	/*
	 * The namespace prefix is derived from the pack id, else from the pack name,
	 * else from a random number.
	 */
	public static void setPackNamespacePrefix(PackInfo pack) {
		
		// The prefix is the hash code in lower-case hex without leading zeros. "abc".hashCode() is
		// 96354, which gives "17862"; a negative hash gives eight digits, -1 giving "ffffffff".
		// The same id always yields the same prefix, but distinct ids can collide.
		if (pack.id != null) { 	
			
			pack.namespacePrefix = Integer.toHexString(pack.id.hashCode());
			
		} else if (pack.name != null) {
			
			pack.namespacePrefix = Integer.toHexString(pack.name.hashCode()); 
	
		} else {
			
			// Only this branch gives a different prefix on each call for the same pack.
			pack.namespacePrefix = Integer.toHexString(RANDOM.nextInt());
		}
	}

	/**
	 * A shared, unseeded generator, used in this class only for packs with neither id nor name.
	 */
	static final Random RANDOM = new Random();

	/**
	 * Check whether the user has internet connectivity by asking the data server
	 * for its connection status.
	 * @return true if the data server answered with an HTTP status from 200 to 399;
	 * 		   false otherwise
	 */
	public static Boolean internetConnectionPresent(Context ctx) {
		boolean internetOk = false;
		int status = 0;
		// Network state is read through the Application set by init(); ctx is used only for the
		// data server.
		if (isAnyDataNetworkConnectedOrConnecting(getApplication())) {
			status = DataServerFactory.getInstance(ctx).internetConnectionStatus();
			// Any status from 200 through 399 counts as reachable, so redirects pass. When no
			// network is up, the server is not asked and status stays 0.
			internetOk = (status >= 200 && status <= 399);
		}
		log.d("internetConnectionPresent(): HTTP Status Code = " + status + "; net error? " + !internetOk);
		return internetOk;
	}

	/**
	 * Check if data network status is connected or still connecting.
	 * @return true if the active network is connected or connecting; false otherwise
	 */
	public static final int NW_RESOURCE_AVAILABLE = 0;
	public static final int NW_AIRPLANE_MODE_ON = 1;
	public static final int NW_DATA_OFF = 2;

	/**
	 * Network state for a retry: a data network is up, else airplane mode is on, else data is off.
	 */
	public static int checkNWCondition(Context context) {
		if (isAnyDataNetworkConnectedOrConnecting(context)) {
			return NW_RESOURCE_AVAILABLE;
		}
		return android.provider.Settings.Global.getInt(context.getContentResolver(),
				android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0 ? NW_AIRPLANE_MODE_ON : NW_DATA_OFF;
	}

	/** Lets the installs that follow take SoftBank packs. */
	public static void allowSoftbankPacks(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("allowSoftbankPacks", true).commit();
	}

	/** Asks for the given kind of pack to be installed at the next boot. */
	public static void setInstallDefaultPackOnboot(Context context, int packKind) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("installPackOnBoot", packKind).commit();
	}

	/** Keeps the system a scheme link asked for. */
	public static void setForceSystem(Context context, String scheme) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("forceSystem", scheme).commit();
	}

	public static void showToast(Context context, String text) {
		android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_LONG).show();
	}

	public static boolean isAnyDataNetworkConnectedOrConnecting(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}

	/**
	 * Test whether the ID Installer is what shows on the screen.
	 * Note: foreground means what IS SHOWING.
	 * @param ctx the context
	 */
	@SuppressWarnings("deprecation")
	public static boolean isIdInForeground(Context ctx) {
		ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		@SuppressWarnings("deprecation")
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (taskInfo != null && taskInfo.size() > 0) {
			String topActivity = taskInfo.get(0).topActivity.getPackageName().toString();
			return (topActivity != null && topActivity.equalsIgnoreCase(getApplication().getPackageName().toString()));
		}
		return false;
	}

	public static Application getApplication() {
		return sApp;
	}

	/**
	 * Once a non-blank folder id is found it stays for the life of the process, and later changes
	 * to the preference are not seen.
	 */
	public static String sFolderId = null;
	
	/**
	 * Retrieve the carrier folder id value from preferences; if the value
	 * was previously found, this will be used instead.
	 * @param ctx the context
	 * @return the folder id for certain Device Id
	 */
	public static String getStoredFolderId(Context ctx) {

		// 1st time retrieved value is kept
		if (sFolderId == null || sFolderId.trim().equals("")) {
			DataServerInterface dataServer = DataServerFactory
					.getInstance(ctx);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			// The stored "folderId" preference wins, and the data server value is only its
			// default. getCarrierFolderId() is still called on every lookup, because the argument
			// is evaluated first. A blank result is not kept, so the next call looks again.
			sFolderId = pref.getString("folderId", dataServer.getCarrierFolderId());
		}
		return sFolderId;
	}

	/**
	 * Brings up the HOME screen. With the PrefAct service present, the current launcher is made
	 * preferred and started through it. Without the service, or without a current launcher, a
	 * plain HOME intent is sent.
	 */
	public static void startHomeScreen(Context context) {

		if (!prefActServiceExist()) {

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			// FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			log.v("CallStartActivity", intent);		
			context.startActivity(intent);

		} else {

			PackageManager pm = context.getPackageManager();

			IntentFilter intentF = new IntentFilter(Intent.ACTION_MAIN);
			intentF.addCategory(Intent.CATEGORY_HOME);
			intentF.addCategory(Intent.CATEGORY_DEFAULT);

			Intent iSchedLaunch = new Intent(Intent.ACTION_MAIN);
			iSchedLaunch.addCategory(Intent.CATEGORY_HOME);

			//getting current default launcher
			ComponentName componentName = WInstallerApp.getLauncherStrategy().getComponentName();
			if (componentName != null) {

				log.d("startHomeScreen() current launcher: " + componentName.toString());

				// start=true asks the service to launch the launcher as well as mark it preferred.
				startPrefActService(iSchedLaunch, intentF, componentName,true);
				
				//current launcher's ID save
				try {
					// The launcher reported by the facade replaces the one stored in
					// WInstallerApp. If the facade throws, the plain HOME intent is sent instead.
					LauncherInfo info =null;
					info = IDLauncherFacadeFactory.getFacadeInstance().getLauncherInfo();
					componentName = info.getLauncher();
					log.d("startHomeScreen() setlauncherStrategy: " + componentName.toString());
					WInstallerApp.setlauncherStrategy(componentName);
				} catch (LauncherFacadeException e1) {
					log.e("Could not get the Launcher ComponentName");
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					log.v("CallStartActivity", intent);					
					context.startActivity(intent);
				}
			} else {
				log.d("startHomeScreen() current luncher == null.");
				
				log.e("Could not get the Launcher ComponentName");
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				log.v("CallStartActivity", intent);					
				context.startActivity(intent);
			}
		}
	}	

	/**
	 * Start the HOME app.
	 * It will determine if there is HOME app ID associated with the pack,
	 * and in absence of such, will use the current default home app.
	 * @param packId the id of the pack; it will be searched in the persisted
	 *  			 map of home app componentNames
	 */
	public static void startHomeScreen(String packId) {
		// A HOME app stored for the pack takes priority over the current launcher.
		ComponentName homeApp = null;
		
		if(HomeAppHelper.instance().packHasHomeAppInfo(packId)){			 
			homeApp = HomeAppHelper.instance().retrievePackHomeAppInfo(packId);					
		}

		if (homeApp == null) {
			homeApp = WInstallerApp.getLauncherStrategy().getComponentName();
		}
				
		
		if (log.isDebugLoggable()) {
			if (homeApp == null) {
				log.d("startHomeScreen() WInstallerApp.getLauncherStrategy().getComponentName() returns null. start app without ComponentName parameter.");
			} else {
				log.d("startHomeScreen(): Calling startHomeApp() using launcher: "+homeApp.toString());
			}
		}

		// startHomeApp only logs homeApp, so the choice made above affects logging alone.
		startHomeApp(homeApp);
	}

	/**
	 * Start the HOME app through a MAIN/HOME intent; the given ComponentName
	 * is only logged.
	 * @param homeApp the ComponentName of the HOME app for the pack; may be null
	 */
	public static void startHomeApp(ComponentName homeApp) {

		if (log.isDebugLoggable() && homeApp != null) {
			log.d("startHomeApp(): homeApp: "+homeApp.toString());
		}
		// The intent names no component, so the system picks the HOME activity.
		Intent intent = new Intent();
		// Needed because the activity is started from the Application context, not from an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		if(log.isVerboseLoggable())
			log.v("startHomeApp(): Starting activity with intent = " + intent.toUri(0));
		log.v("CallStartActivity", intent);
		getApplication().startActivity(intent);	
	}

	/**
	 * In order to set the argument as the default HOME app, it must be the 
	 * {@link ComponentName} of an entry point, i.e. an Activity subclass, 
	 * already installed as Android HOME app; otherwise, default cannot be 
	 * set successfully and call will be ignored.
	 * @param homeApp the ComponentName of the HOME ID app
	 */
	public static void setHomeAppAsDefault(ComponentName homeApp) {

		if (homeApp == null) {

			if (log.isDebugLoggable()) 
				log.d("setHomeAppAsDefault(): homeApp: null. nothing to do.");

			return;
		}

		if (log.isDebugLoggable())
			log.d("setHomeAppAsDefault(): homeApp: "+homeApp.toString());

		if (!prefActServiceExist()) {
			log.w("setHomeAppAsDefault(): PrefAct.apk service does not exist; please sign by platform CA and install.");
			return;
		}

		//check already default homeApp
		if(isAlreadyDefaultHomeApp(homeApp)){
			if (log.isDebugLoggable())
				log.d("setHomeAppAsDefault(): " + homeApp.toString() + " is already the default; no need to set again.");
			return;
		}

		// Reached only when the service is present and homeApp is not already the default.
		Intent iSchedLaunch = new Intent();
		iSchedLaunch.setAction(Intent.ACTION_MAIN);
		iSchedLaunch.addCategory(Intent.CATEGORY_HOME);

		IntentFilter intentF = new IntentFilter();
		intentF.addAction(Intent.ACTION_MAIN);
		intentF.addCategory(Intent.CATEGORY_HOME);
		intentF.addCategory(Intent.CATEGORY_DEFAULT);

		// start=false: the service only records the preference and does not launch homeApp.
		startPrefActService(iSchedLaunch, intentF, homeApp,false);
	}

	/**
	 * Set the HOME app associated with the pack as default; in absence of
	 * such, the current launcher is used.
	 * 
	 * @param packId pack id which is used Map key
	 */
	public static void setHomeAppAsDefault(String packId) {
		if (log.isDebugLoggable())
			log.d("setHomeAppAsDefault(packId): packId: "+packId);

		ComponentName homeApp = HomeAppHelper.instance().retrievePackHomeAppInfo(packId);
		if (homeApp == null) {

			// fall back to the current launcher, if any
			homeApp = WInstallerApp.getLauncherStrategy().getComponentName();
		}

		if (homeApp == null) {

			if (log.isDebugLoggable()) 
				log.d("setHomeAppAsDefault(packId): homeApp is null; launcher must not be set or installed for facade.");

			return;
		}

		setHomeAppAsDefault(homeApp);
	}

	/**
	 * Ask the force stop service, if present, to stop the given package.
	 * @param processName the package name to stop
	 */
	public static void killBackgroundProcesses(String processName) {

		try {
			Intent iIntent = new Intent();
			iIntent.setAction("com.evdaro.action.FORCE_STOP_APPLICATION");
			// When no service handles the action, nothing is started. Every failure is only
			// logged.
			ResolveInfo rInfo = getApplication().getPackageManager().resolveService(iIntent, PackageManager.GET_SIGNATURES);

			if (rInfo != null)
			{
				String strPkgName = rInfo.serviceInfo.packageName;
				String strClassName = rInfo.serviceInfo.name;

				Intent iIntentLaunch = new Intent();
				iIntentLaunch.setClassName(strPkgName, strClassName);
				iIntentLaunch.putExtra("ForceStopService.extra.package.name",processName);
				
				log.v("CallStartService", iIntentLaunch);				
				getApplication().startService(iIntentLaunch);
			}
		} catch (Exception e) {
			log.w("killBackgroundProcesses()", e);
		}
	}

	/**
	 * Call the PrefAct Service to set/remove preferred settings for the app
	 * @param sampleIntent Intent for preferred setting, cannot be null
	 * @param intentFilter Filter for resolver setting
	 * @param newHandler activity component to be preferred for the filter/sampleIntent
	 */
	public static void startPrefActService(Intent sampleIntent, IntentFilter intentFilter, ComponentName newHandler, boolean start) {
		// The flag is added to the caller's Intent object itself, so the caller sees it
		// afterwards.
		sampleIntent.addFlags(0x00400000);

		Intent peskyIntent = new Intent();
		peskyIntent.setAction("com.evdaro.action.SET_PREFERRED_APPLICATION");
		// The service is found by its action. When nothing handles it, the call does nothing and
		// the caller is not told.
		ResolveInfo rInfo = getApplication().getPackageManager().resolveService(peskyIntent, PackageManager.GET_SIGNATURES);
		if (rInfo != null) {
			String strPkgName = rInfo.serviceInfo.packageName;
			String strClassName = rInfo.serviceInfo.name;

			Intent iIntentLaunch = new Intent();
			iIntentLaunch.setClassName(strPkgName, strClassName);
			iIntentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			iIntentLaunch.putExtra("sampleIntent", sampleIntent);
			iIntentLaunch.putExtra("filter", intentFilter);
			iIntentLaunch.putExtra("newHandler", newHandler);
			iIntentLaunch.putExtra("start", start);
			
			if(log.isDebugLoggable())
				log.d("startPrefActService(): Starting PrefAct Service using intent = "
						+iIntentLaunch.toUri(0));

			if(log.isVerboseLoggable())
				log.v("startPrefActService(): homeApp intent = "+sampleIntent.toUri(0)
						+ ", intentFilter = "+intentFilter.toString());
			
			log.v("CallStartService", iIntentLaunch);	
			getApplication().startService(iIntentLaunch);
		}
	}

	/**
	 * Checks the existence of the prefact service in the device.
	 */
	private static boolean prefActServiceExist(){
		boolean prefActExist = false;
		final PackageManager pm = getApplication().getPackageManager();
		try {
			// Presence is judged by this package name having at least one service, while
			// startPrefActService finds its service by action, so the two lookups can differ.
			PackageInfo coreInfo = pm.getPackageInfo("com.evdaro.w.prefact", PackageManager.GET_SERVICES);	
			if(coreInfo.services != null && coreInfo.services.length > 0){
				prefActExist = true;
				if(log.isDebugLoggable()){
					log.d("prefActServiceExist(): PrefAct.apk Service exists.");
				}
			}
		}catch (PackageManager.NameNotFoundException e) {
			log.w("prefActServiceExist(): Could not find the package com.evdaro.w.prefact, Please add PrefAct.apk as a pre-load", e);
		}
		return prefActExist;
	}

	/**
	 * Checks if the argument is already set as default HOME app.
	 */
	public static boolean isAlreadyDefaultHomeApp(ComponentName homeApp){
		//current default homeApp
		PackageManager pm = getApplication().getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// When no default HOME is set and several launchers exist, the resolved component is the
		// system chooser. That never equals homeApp, so the result is false.
		ComponentName resolvedActivity = intent.resolveActivity(pm);

		if (resolvedActivity != null) {
			// homeApp must be non-null; setHomeAppAsDefault checks this before calling.
			if(log.isVerboseLoggable())
				log.v("isAlreadyDefaultHomeApp(): homeApp = " + homeApp.toString() 
						+ ", resolved activity = "+resolvedActivity.toString());

			// Package and class are compared separately, the same test ComponentName.equals makes.
			return resolvedActivity.getPackageName().equals(homeApp.getPackageName())
					&& resolvedActivity.getClassName().equals(homeApp.getClassName());
		}else {
			if(log.isVerboseLoggable())
				log.v("isAlreadyDefaultHomeApp(): resolved activity is NULL");
			return false;
		}
	}
	
	/**
	 * Gets the connectivity service and checks whether the active network is a
	 * mobile or WiMAX network and available
	 * @param context application context to access system service
	 * @return true if such a network is available
	 */
	public static boolean isMobileNetworkAvailable(Context context) {
		ConnectivityManager connectMgr = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		return (info != null && (info.getType() == ConnectivityManager.TYPE_MOBILE 
				|| info.getType() == ConnectivityManager.TYPE_WIMAX)
				&& info.isAvailable());
	}

	/**
	 * Gets the connectivity service and checks whether there's an active network, and if it's connected
	 * @param context application context to access system service
	 * @return true if active network is connected
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager connectMgr = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectMgr.getActiveNetworkInfo();
		log.d("isConnected NetworkInfo:"+ni);
		boolean isOnline = false;
		if(ni != null){
			isOnline = ni.isConnected();
			if(!isOnline){
				// the network may be reported as BLOCKED while in doze mode
				if(ni.getDetailedState() == NetworkInfo.DetailedState.BLOCKED){
					// The BLOCKED override needs all three conditions: the app not in standby,
					// Android N or later, and the battery charging.
					if(!isAppStandby(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
						//charge-state check
						Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
						log.d("batteryintent:"+intent);
						if(intent != null){
							// -1 when the status extra is absent, which never equals the charging
							// status.
							int state = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
							log.d("EXTRA_STATUS:"+state);
							if(BatteryManager.BATTERY_STATUS_CHARGING == state ){
								//ChargeState
								log.d("Network BLOCKED, but allow for battery charging.");
								isOnline = true;
							}
						}
					}
				}
			}
		}

		return isOnline;
	}

	/**
	 * Gets the connectivity service and checks whether there's an active network;<br>
	 * true when not roaming (neither by network nor by config) or when on WiFi.
	 * @param context application context to access system service
	 * @return false if there is no active network
	 */
	public static boolean isRoamingWithWifi(Context context) {
		ConnectivityManager connectMgr = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectMgr.getActiveNetworkInfo();
		if(ni == null){
			return false;
		}
		int netType = ni.getType();
		String isRoaming = ConfigItems.getValue("isRoaming"); 
		// && binds tighter than ||, so this reads: (not roaming on the network and config
		// isRoaming not "true") or on WiFi. Roaming on mobile gives false, and roaming on WiFi
		// gives true. A null config value never equals "true".
		return (!ni.isRoaming() && !"true".equalsIgnoreCase(isRoaming) || netType == ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * To check, whether the client is "Headless Client", like HDTV or Playbook.
	 * @return boolean, true if "Headless", false otherwise
	 */
	public static boolean isHeadlessClient() {
		boolean isHeadless = false;
		// Entries of headless_id_devices are matched as prefixes of the lower-cased model, so they
		// must be lower case; an upper-case entry never matches.
		String modelName = Build.MODEL.toLowerCase();
		if (modelName != null) {
			String[] headlessClients = getApplication().getResources().getStringArray(R.array.headless_id_devices);
			// one matching prefix is enough
			for (String headless : headlessClients) {
				if (modelName.startsWith(headless)) {
					isHeadless = true;
					break;
				}
			}
		}
		log.d("isHeadlessClient(): model = " + modelName + " ("+isHeadless+")");
		return isHeadless;
	}

	/**
	 * Check for any active data network.
	 * @param context the context object
	 * @return true if any data network is available and can be used now
	 */
	public static boolean isAnyDataNetworkAvailable(Context context) {
		ConnectivityManager connectMgr = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		return (info != null && info.isAvailable());
	}
	
	/**
	 * @return false if the device model is listed in the unforced default devices; true otherwise
	 */
	public static boolean forceDefaultPackInstall() {
		
		boolean needForce = false;
		String make = Build.MANUFACTURER.toLowerCase();
		String modelName = Build.MODEL.toLowerCase();
		String carrier = getCarrier().toLowerCase().replace(" ", "");
		if (modelName != null) {

			log.d("forceDefaultPackInstall(): carrier = "+carrier+" manufacturer = "+make+" model = " + modelName);

			// Same prefix rule as headless_id_devices. Carrier and manufacturer are only logged;
			// the model alone decides.
			String[] checkPacks = getApplication().getResources().getStringArray(R.array.unforced_default_devices);
			for (String dev : checkPacks) {
				if (modelName.startsWith(dev)) {
					// A listed model returns false, meaning the default pack install is not
					// forced.
					return needForce;
				}
			}
			needForce = true;
			return needForce;
		}
		return true;
	}
	
	
	/**
	 * Returns the carrier
	 * @return string containing carrier
	 */
	public static String getCarrier()
	{
		DataServerInterface dataServer = DataServerFactory.getInstance(getApplication());
		return dataServer.getCarrierName();
	}
	
	
	/**
	 * This check is for devices with code not supporting ANDR-262 but allow app 
	 * downgrades like the Samsung galaxy note
	 * @return true if the device can support privileged perms without willing
	 * 	to be constrained from switching to ID home app easily
	 */
	public static boolean deviceImplementsAndr262() {
		
		String modelName = Build.MODEL.toLowerCase();
		// The model prefix is tested on the lower-cased model. The manufacturer branch also needs
		// API level 16 or above.
		return ((Build.MANUFACTURER.toLowerCase().equals("samsung") && Build.VERSION.SDK_INT >= 16) // jelly bean & greater
				|| modelName.startsWith("xt1056"));
	}
	
	public static boolean isHtcDevice()
	{
		return Build.MANUFACTURER.equalsIgnoreCase("htc");
		
	}
	
	public static boolean isMotoMB855()
	{
		// Both manufacturer and model must match, ignoring case.
		return Build.MANUFACTURER.equalsIgnoreCase("motorola") && Build.MODEL.equalsIgnoreCase("MB855");
	}
	
	/*
	 * to check whether the default Pack needs installing
	 */
	public static boolean shouldMakeDefaultPackCheck() {
		
		boolean makeDefault = false;
		// Read before the installed check, even when that check returns early.
		ServicePack defaultPack = DownloadCPHelper.getDownloadingDefaultPack(getApplication());
		
		// An installed default pack ends the check whatever the download state.
		if (Preferences.wasDefaultPackInstalled()) {		
			return makeDefault;
		}
		
		//shall install the default Pack if no download is pending or it has failed
		if (defaultPack == null || defaultPack.hasFailureStatus()) {
			makeDefault = true;
		}
		
		return makeDefault;
	}

	/**
	 * disable the named Component
	 */
	public static void componentDisable(Context context, String param) {
		String packageName = context.getApplicationContext().getPackageName();
		PackageManager pm = context.getPackageManager();
		// param is appended directly to the package name, so it must start with ".". Package "p"
		// and ".SprintIdHome" give "p.SprintIdHome".
		ComponentName compName = new ComponentName(packageName, packageName + param);
		// COMPONENT_ENABLED_STATE_DEFAULT counts as not disabled, so a component left at its
		// manifest state still gets an explicit write.
		if (pm.getComponentEnabledSetting(compName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {

			// DONT_KILL_APP keeps this app's process running while one of its own components
			// changes.
			pm.setComponentEnabledSetting(compName,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);

			log.d("componentDisable() : " + compName.getClassName() + " Disabled.");
		} else {

			log.d("componentDisable() : " + compName.getClassName() + " already Disabled.");
		}
	}

	/**
	 * disable the Component
	 */
	public static void componentDisable(Context context, Class<?> comp) {
		String packageName = context.getApplicationContext().getPackageName();
		PackageManager pm = context.getPackageManager();
		// Looked up under this app's package, using the class's fully qualified name.
		ComponentName compName = new ComponentName(packageName, comp.getName());
		if (pm.getComponentEnabledSetting(compName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {

			pm.setComponentEnabledSetting(compName,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);

			log.d("componentDisable() : " + compName.getClassName()
					+ " Disabled.");

		} else {

			log.d("componentDisable() : " + compName.getClassName()
					+ " already Disabled.");
		}
	}

	/**
	 * enable the target Component
	 */
	public static void componentEnable(Context context, String param) {
		String packageName = context.getApplicationContext().getPackageName();
		PackageManager pm = context.getPackageManager();
		ComponentName compName = new ComponentName(packageName, packageName + param);
		// The default state is not ENABLED either, so the first call always writes an explicit
		// enabled state.
		if (pm.getComponentEnabledSetting(compName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {

			pm.setComponentEnabledSetting(compName,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);

			log.d("componentEnable() : " + compName.getClassName() + " Enabled.");

		} else {

			log.d("componentEnable() : " + compName.getClassName() + " is already Enabled.");
		}
	}

	/**
	 * enable the target Component
	 */
	public static void componentEnable(Context context, Class<?> comp) {
		String packageName = context.getApplicationContext().getPackageName();
		PackageManager pm = context.getPackageManager();
		ComponentName compName = new ComponentName(packageName, comp.getName());
		if (pm.getComponentEnabledSetting(compName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {

			pm.setComponentEnabledSetting(compName,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);

			log.d("componentEnable() : " + compName.getClassName() + " Enabled.");

		} else {

			log.d("componentEnable() : " + compName.getClassName() + " is already Enabled.");
		}
	}

	/**
	 * Enable Id Home Alias
	 */
	public static void enableId() {
		// enableId and disableId toggle the same component, "<package>.SprintIdHome".
		componentEnable(getApplication(), ".SprintIdHome");
	}

	/**
	 * Disable Id Home Alias
	 */
	public static void disableId() {
		componentDisable(getApplication(), ".SprintIdHome");
	}

	/*
	 * check whether the package is installed
	 */
	public static boolean hasInstall(final String packageName,final Context context) {
		PackageManager pm = context.getPackageManager();

		try {
			pm.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		return true;
	}
	
	/**
	 * to apply pre-loaded font to text views
	 */
	public static void setTypeface(TextView targetView, String TYPEFACE_PATH) {

		/*
		 * typefaces are cached by asset path
		 */
		Context ctx = targetView.getContext();
		// TYPEFACE_PATH is the cache key. The first caller's assets load the font, and later calls
		// reuse that Typeface.
		Typeface typeFace = sLoadedTypefaces.get(TYPEFACE_PATH);
		if (typeFace == null) {
			typeFace = Typeface.createFromAsset(ctx.getResources().getAssets(),
					TYPEFACE_PATH);
			sLoadedTypefaces.put(TYPEFACE_PATH, typeFace);
		}
		
		targetView.setTypeface(typeFace);
	}
	
	/*
	 * set the default typeface
	 */
	public static void setTypefaceToDefault(TextView targetView) {
		if (targetView != null) {
			// Before init() no default is cached and null is passed, which TextView takes as the
			// platform default font.
			targetView.setTypeface(getDefaultTypeface());
		}
	}
	
	/*
	 * get the default typeface
	 */
	public static Typeface getDefaultTypeface() {
		return sLoadedTypefaces.get(TYPEFACE_ROBOTO_PATH);
	}
	
	/**
	 * Sets default typeface to the action bar title
	 * @param activity the activity holding the action bar
	 */
	public static void setActionBarTitleToDefaultTypeface(Activity activity)
	{
		// The framework's action bar title id is looked up by name. 0 means it is absent, and
		// nothing changes.
		final int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitleId > 0) {
			TextView title = (TextView) activity.findViewById(actionBarTitleId);
			if (title != null) {
				setTypefaceToDefault(title);
			}
		}
	}

	/**
	 * A convenient SimpleDateFormat method.
	 * @param date a java.util.Date
	 * @param sdf a java.util.SimpleDateFormat
	 */
	public static String formatDate(Date date, SimpleDateFormat sdf) {
		// The caller owns sdf; a SimpleDateFormat must not be used by two threads at once.
		return sdf.format(date);
	}
	
	/**
	 * Writes bytes to filePath under the external storage root, adding to the end when append is
	 * true and replacing the file otherwise.
	 */
	public static void dumpToSdCard(String filePath, boolean append, byte[] bytes) throws IOException {
		String file = Environment.getExternalStorageDirectory().getPath() + "/" +filePath;
		BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file, append));
		try {
			os.write(bytes);
			os.flush();
		} finally {
			os.close();
		}
	}
	
	/**
	 * The name pattern "default_payload_<packId>.json" is what deleteOldDefaultPayload filters on.
	 * Callers get no sign of a failed write.
	 */
	public static void saveDefaultPayload(byte[] defPayload, String packId) {
		try {
			// not intended for other apps
			FileOutputStream fileOutput = getApplication().openFileOutput("default_payload_" + packId + ".json", Context.MODE_PRIVATE);
			try {
				fileOutput.write(defPayload);
				fileOutput.flush();
			} finally {
				fileOutput.close();
			}
			log.d("saveDefaultPayload done");
		} catch (FileNotFoundException fnfe) {
			log.w("saveDefaultPayload()", fnfe);
		} catch (IOException ioe) {
			log.w("saveDefaultPayload()", ioe);
		}
	}
	
	/**
	 * Deletes every "default_payload_" file in the files directory except the one for packId. For
	 * example, packId "7" keeps "default_payload_7.json".
	 */
	public static void deleteOldDefaultPayload(String packId){
		// delete old default payload,
		// keep latest one of current appliedPackId
		File[]  oldDefPayloadList = getApplication().getFilesDir().listFiles(
				new FilenameFilter() {  
					@Override
					public boolean accept(File dir, String filename) {
						return filename.startsWith("default_payload_");
					}  
				});
		for(File oldDefPayload :oldDefPayloadList){
			if(!oldDefPayload.getName().equals("default_payload_" + packId + ".json")){
				log.d("delete old defaultPayloadFile :"+ oldDefPayload.getName());
				oldDefPayload.delete();
			}
		}
	}

	public static void deleteDefaultPayload(){
		// delete old default payload,
		deleteOldDefaultPayload("");
	}

	public static void initDebuggableBuildFlag()
	{
		// Reads the debuggable flag of the installed app, so init() must have set the Application.
		sDebuggableBuild = (getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
	
	public static boolean isDebuggableBuild()
	{
		return sDebuggableBuild;
	}
	
	public static boolean isSnapshotBuild() {
		boolean isSnapshot = false;
		try {
			PackageInfo pInfo = getApplication().getPackageManager().getPackageInfo(
					getApplication().getPackageName(), 0);
			// Any hyphen marks a snapshot: "2.1-beta" gives true, "2.1" gives false.
			if (pInfo.versionName.indexOf('-') >= 0) {
				isSnapshot = true;
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
			if (log.isDebugLoggable())
				log.d("isSnapshotBuild()", nnfe);
		}

		return isSnapshot;
	}

	/**
	 * Returns AVAILABLE_IN_EXTERNAL when external storage has more than totalDownloadSize bytes
	 * free and internal storage has more than twice that. Returns AVAILABLE_IN_INTERNAL when
	 * external falls short but internal has more than three times the size. Returns
	 * NO_ENOUGH_SPACE otherwise, and also for a size of zero or less. Example for 100 MB: with 150
	 * MB free on external, internal needs more than 200 MB; with 80 MB free or no card mounted,
	 * internal needs more than 300 MB.
	 */
	public static int findDownloadTargetAvailabale(int totalDownloadSize) {

			if (totalDownloadSize > 0) {

				String state = Environment.getExternalStorageState();

				boolean hasEnoughSpaceInExt = false;
				if (Environment.MEDIA_MOUNTED.equals(state)) { // SD card usable
					// check external first
					StatFs estat = new StatFs(Environment
							.getExternalStorageDirectory().getPath());
					// Both factors are cast to long before multiplying, so large volumes do not
					// overflow int.
					long availableExtBytes = (long) estat.getAvailableBlocks()
							* (long) estat.getBlockSize();

					// The comparison is strict, so exactly the download size free does not count
					// as enough.
					hasEnoughSpaceInExt = availableExtBytes > totalDownloadSize;

					log.d("findDownloadTargetAvailabale(): "
							+ "SD card available: " + availableExtBytes);
				} else {
					log.d("findDownloadTargetAvailabale(): "
							+ "SD card not in usable state: " + state);
				}

				// internal storage needs twice the download size for installing
				StatFs istat = new StatFs(Environment.getDataDirectory()
						.getPath());

				// Twice the size is kept for installing. A third share is added when the download
				// itself must also land on internal storage.
				long neededInt = totalDownloadSize * 2; // install size
				if (!hasEnoughSpaceInExt) { // need to check if internal has total download Size
					neededInt += totalDownloadSize;
				}
				long availableIntBytes = (long) istat.getAvailableBlocks()
						* (long) istat.getBlockSize();
				boolean hasEnoughSpaceInt = availableIntBytes > neededInt;

				log.d("findDownloadTargetAvailabale(): "
						+ "Internal available: " + availableIntBytes);
				log.d("findDownloadTargetAvailabale(): " + "Needed internal: "
						+ neededInt);

				if (hasEnoughSpaceInt) {
					return hasEnoughSpaceInExt ? Util.AVAILABLE_IN_EXTERNAL
							: Util.AVAILABLE_IN_INTERNAL;
				}
			}
		return Util.NO_ENOUGH_SPACE;
	}
	
	/**
	 * reads the full terms and conditions for the locale; in the
	 * event the file is not found, we return the default
	 * terms and conditions.
	 * @param locale the locale of the terms
	 * @return String containing the full terms and conditions in plain text
	 */
	public static String getTerms(Locale locale)
	{
		String fileName = Preferences.getTermsFilename(locale);
		if(log.isVerboseLoggable())
			log.v("getTerms(): fileName ["+fileName+"]");
		String terms = Util.fileToString(new File(MtsCorePackService.getTosDir(), fileName));
		// A missing locale file falls back to the default terms, which can themselves be null.
		return (terms == null ? getDefaultTerms(): terms);
	}
	
	/**
	 * reads the default terms and conditions
	 * @return String containing the full terms and conditions in plain text
	 */
	public static String getDefaultTerms()
	{
		String fileName = Preferences.getDefaultTermsFilename();
		if(log.isVerboseLoggable())
			log.v("getDefaultTerms(): fileName = "+fileName);
		return Util.fileToString(new File(MtsCorePackService.getTosDir(), fileName));
	}

	/**
	 * Reads the file as String.
	 * @param file the java.io.File object
	 * @return String data of file; null if the file was not found
	 */
	public static String fileToString(File file) {
		Scanner s = null;
		String fileData = null;
		try {
			s = new Scanner(file, "UTF-8");
			// "\\A" matches only at the start of input, so the single token is the whole file,
			// decoded as UTF-8.
			fileData = s.useDelimiter("\\A").next();
		} catch (FileNotFoundException e) {
			log.w("fileToString(): Exception: " + e.toString());
		} finally {
			if (s != null)
				s.close();
		}
		return fileData;
	}

	/**
	 * @return the GMT time in milliseconds using java.util.Calendar.
	 * 
	 */
	public static long getGmtTimeInMillis() {
		
		// The time zone does not change the result: getTimeInMillis counts milliseconds since the
		// epoch, the same value System.currentTimeMillis() gives.
		Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		return gmt.getTimeInMillis();
	}
	
	/**
	 * @param base64EncodedStr the base64 encoded string to be decoded
	 * @return plain text decoded String
	 */
	public static String base64Decode(String base64EncodedStr)
	{
		try {
			String decodedStr = new String(Base64.decode(base64EncodedStr.getBytes(),
					Base64.NO_PADDING), "UTF-8");
			return decodedStr;
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this fallback that returns the input is
			// not reached in practice.
			return base64EncodedStr;
		}
	}

	/**
	 * Store the device info used for registration; this will come from several
	 * sources (Build, TelephonyManager and system properties through reflection).
	 */
	public static void storeRegisterInfo() {

		try {

			// All values are gathered before any is saved, so a failure in reflection or in the
			// package lookup stores nothing. Exceptions outside the caught list, such as a
			// SecurityException from the telephony calls without phone-state permission, reach the
			// caller.
			Method getPropMethod = Class.forName(ANDROID_PROPERTIES_CLASSNAME).getMethod("get", String.class, String.class);
			String defaultValue = "";
			TelephonyManager telManager = (TelephonyManager) getApplication().getSystemService(Context.TELEPHONY_SERVICE);

			//deviceCarrier
			String paramDeviceCarrier = (String)getPropMethod.invoke(null, "ro.home.operator.carrierid", defaultValue);

			//deviceColor
			defaultValue = "01"; // default value
			String paramDeviceColor = (String)getPropMethod.invoke(null, "ro.device.color.prof", defaultValue);

			//deviceMake
			String paramDeviceMake = Build.MANUFACTURER;

			//deviceModel
			String paramDeviceModel = Build.DEVICE;

			//deviceMEID (the device id reported by the TelephonyManager)
			String paramDeviceMEID = telManager.getDeviceId();

			//deviceMDN
			String paramDeviceMDN = telManager.getLine1Number();

			//deviceOSVersion
			String paramDeviceOSVersion = String.valueOf(Build.VERSION.SDK_INT);

			//deviceFirmwareVersion
			String paramDeviceFirmwareVersion = Build.ID;

			//deviceIDVersion
			String paramDeviceIDversion = String.valueOf(getApplication().getPackageManager().getPackageInfo(
					getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).versionCode);

			// Save params to shared pref
			Preferences.setDeviceCarrier(paramDeviceCarrier);
			Preferences.setDeviceColor(paramDeviceColor);

			Preferences.setDeviceMake(paramDeviceMake);
			// deviceModel receives Build.DEVICE, not the Build.MODEL that the model checks in this
			// class use.
			Preferences.setDeviceModel(paramDeviceModel);

			Preferences.setDeviceMEID(paramDeviceMEID); 
			Preferences.setDeviceMDN(paramDeviceMDN); 

			Preferences.setDeviceOSVersion(paramDeviceOSVersion);
			Preferences.setDeviceFirmwareVersion(paramDeviceFirmwareVersion);
			Preferences.setDeviceIDVersion(paramDeviceIDversion);

		} catch (NoSuchMethodException e) {
			log.w("storeRegisterInfo", e);
		} catch (ClassNotFoundException e) {
			log.w("storeRegisterInfo", e);
		} catch (IllegalArgumentException e) {
			log.w("storeRegisterInfo", e);
		} catch (IllegalAccessException e) {
			log.w("storeRegisterInfo", e);
		} catch (InvocationTargetException e) {
			log.w("storeRegisterInfo", e);
		} catch (PackageManager.NameNotFoundException e) {
			log.w("storeRegisterInfo", e);
		}
	}
	
	/**
	 * Get the value of android system property
	 * @param name name of the property to get
	 * @param defaultValue the default value to return when property doesn't exist
	 * @return the property object
	 */
	public static String getAndroidProp(String name, String defaultValue)
	{
		// The default comes back when the lookup failed at class load or when invoke throws.
		String retString = defaultValue;
		if (sGetPropMethod != null)
		{
			try {
				retString = (String) sGetPropMethod.invoke(null, name, defaultValue);
			}
			catch (Exception e)
			{
				if(log.isDebugLoggable()) {
					String msg = "getAndroidProp(): " + e.toString();
					log.d(msg);
				}
			}
		}

		if(log.isVerboseLoggable())
			log.v("getAndroidProp(): name ["+name+"] default value ["+defaultValue+"] return value ["+retString+"]");

		return retString;
	}
		
	/**
	 * returns PackageInfo if packageName exists
	 * else returns null
	 */	
	public static PackageInfo getPackageInfo(String packageName) {

		final PackageManager pm = getApplication().getPackageManager(); 

		PackageInfo appInfo = null;

		try {

			// Flags 0 are enough, because only existence and the version fields are read.
			appInfo = pm.getPackageInfo(packageName, 0);
			if (log.isDebugLoggable())
				log.d("isPackageInstalled(): " + packageName + 
						" package does exist; versionCode = " + appInfo.versionCode);

		} catch (PackageManager.NameNotFoundException e) {

			if (log.isDebugLoggable())
				log.d("isPackageInstalled(): " + packageName + 
					" package does not exist");
		}

		return appInfo;
	}
	
	/**
	 * Copy the file's contents to the specified OutputStream; if OutputStream
	 * is null, an Exception will be caught and false will be returned.
	 * @param file the java.io.File object whose content will be copied
	 * @param destination the java.io.OutputStream - dest of copy
	 * @return true if file could be copied entirely; false otherwise
	 */
	public static boolean copyFileToOutputStream(File file, OutputStream destination) {
		boolean result = false;
		BufferedInputStream srcInput = null;
		// Reads 32 KiB at a time; index totals the bytes copied.
		byte[] buffer = new byte[32768]; // 32Kb buffer
		try { 
			 
			if(log.isDebugLoggable()) log.d("copyFileToOutputStream(): Copying file = "+file.getAbsolutePath());
			srcInput = new BufferedInputStream(new FileInputStream(file)); // buffer source copy operation
			int index = 0;
			int bytesRead = 0;
			while (-1 != (bytesRead = srcInput.read(buffer))) {
				destination.write(buffer, 0, bytesRead);
				index += bytesRead;
			}
			// Reached only after read returned -1 and every write went through. Any exception
			// leaves result false.
			result = true; // everything flowed out of source
			if(log.isDebugLoggable()) log.d("copyFileToOutputStream(): Bytes written = "+index);
		} catch (Exception e) { // catch all exceptions (like Illegal Arg/State that are not caught)
			log.i("copyFileToOutputStream(): ", e);
		} finally {
			if (srcInput != null) {
				try {
					srcInput.close();
				} catch (IOException e) {
					log.w("copyFileToOutputStream(): "+e.toString());
				}
			}

			/*
			 * flush any buffered data before closing the destination
			 */
			if (destination != null) {
				try {
					destination.flush();
					destination.close();
				} catch (IOException e) {
					log.w("copyFileToOutputStream(): "+e.toString());
				}
			}
		}
		if(log.isDebugLoggable()) log.d("copyFileToOutputStream(): Returning = "+result);
		return result;
	}

	/**
	 * Delete all files (not subfolders) in a given non-null directory
	 * @param directoryPath path of directory to remove files
	 */
	public static void cleanDirectory(String directoryPath)  {	

		final File directory = new File(directoryPath);
		int nFilesDeleted = 0;
		if (directory.exists() && directory.isDirectory()) {
			String[] fileNames = directory.list();

			for(String fileName : fileNames) {

				final File entry = new File(directoryPath, fileName);

				// File.delete also removes an empty subdirectory. A non-empty one stays and is
				// logged as not deleted.
				if (entry != null && entry.delete()) { 
					nFilesDeleted++;

					if(log.isVerboseLoggable())
						log.v("cleanDirectory(): " + entry.getAbsolutePath() + " deleted.");

				} else {
					log.w("cleanDirectory(): " + entry.getAbsolutePath() + " NOT deleted.");
				}
			}
			if(log.isVerboseLoggable())
				log.v("cleanDirectory(): " + nFilesDeleted + " files removed from directory with total files of " + fileNames.length);
		}
		else {
			if(log.isVerboseLoggable())
				log.w("cleanDirectory(): " + directoryPath + " does not exist OR is not a directory.");
		}
	}
	
	/**
	 * activity stack 
	 */
	private static HashMap<String,Activity> sActivityStack = new HashMap<String,Activity>();
	
	/*
	 * add the activity to stack, once per activity class
	 */
	public static void addToStack(Activity activity){
		String className = activity.getClass().getName();
		// Keyed by class name, so a second instance of the same activity class is not stored, yet
		// checkStack reports true for it. Stored activities stay referenced until removeAllStack.
		if (!sActivityStack.containsKey(className)) {
			log.d("addToStack() add ["+className+"] class.");
			sActivityStack.put(className,activity);
		}
	}

	/*
	 * check the activity exists is stack
	 */
	public static boolean checkStack(Activity activity){
		String className = activity.getClass().getName();
		boolean isExist = sActivityStack.containsKey(className);
		log.d("checkStack("+className+") returns "+isExist);
		return isExist;
	}

	/*
	 * call finish() on all stacked activities and clear the stack.
	 */
	public static void removeAllStack(){
		log.d("removeAllStack() start.");
		Collection<Activity> values = sActivityStack.values();
		if(values != null && values.size() > 0) {
			for (Activity act : values) {
				log.d("removeAllStack() call " + act.getClass().getName() + ".finish().");
				act.finish();
			}
		}
		// A fresh map replaces the old one once every stored activity has been finished.
		sActivityStack = new HashMap<String,Activity>();
	}
	
	/**
	 * check work profile user or not
	 * 
	 * [detection]
	 * if the current user is not the owner, the serial numbers of the user
	 * profiles are compared with USER_OWNER
	 * @return boolean true: one of the user profiles matches USER_OWNER
	 * 				   false: otherwise
	 */
	public static boolean isWorkProfileUser(Context ctx) {
		boolean ret = false;
		try {
			// Reads the hidden UserHandle.USER_OWNER through reflection. Any reflection failure
			// leaves the result false.
			int ownerUser = (Integer) UserHandle.class.getDeclaredField("USER_OWNER").get(null);
			log.d("isWorkProfileUser(): owner number getDeclaredField:" + ownerUser);
			UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
			long spUserHandle = um.getSerialNumberForUser(android.os.Process.myUserHandle());
			Method getCallingUserIdMethod = UserHandle.class.getDeclaredMethod("getCallingUserId", (Class[]) null);
			// userIdentifier is only logged.
			int userIdentifier = (Integer) getCallingUserIdMethod.invoke(null, (Object[]) null);
			log.d("isWorkProfileUser(): getSerialNumberForUser:" + spUserHandle + " getCallingUserId:" + userIdentifier);
			// ownerUser is a user id, compared here and below with serial numbers from
			// getSerialNumberForUser.
			if (ownerUser != spUserHandle) {
				//i'm setup or other user.
				List<UserHandle> userprofiles = um.getUserProfiles();
				long userSize = userprofiles.size();
				for (int i = 0; i < userSize; i++) {
					UserHandle uh = userprofiles.get(i);
					long sp = um.getSerialNumberForUser(uh);
					log.d("isWorkProfileUser(): SerialNumber:" + sp + " identifier:" + uh.toString());
					// There is no break: every profile is checked, and one match is enough.
					if(ownerUser == sp) {
						ret = true;
					}
				}
			}
		} catch (NoSuchFieldException e) {
			log.w("isWorkProfileUser(): Could not get the USER_OWNER field", e);
		} catch (IllegalAccessException e) {
			log.w("isWorkProfileUser(): Could not get the USER_OWNER field", e);
		} catch (NoSuchMethodException e) {
			log.w("isWorkProfileUser(): Could not get the getCallingUserId method", e);
		} catch (InvocationTargetException e) {
			log.w("isWorkProfileUser(): Could not get the getCallingUserId method", e);
		}
		log.d("isWorkProfileUser(): ret :" + ret);
		return ret;
	}
	
	/*
	 * get Random with IMEI
	 * Considering that if all devices are in same seed,<br>
	 * it will get same sequence of numbers.<br>
	 * So, return the Random using IMEI as seed
	 */
	public static Random getRandomWithIMEI() {
		Random rand = null;
		TelephonyManager tm =
				(TelephonyManager) getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		log.d("getRandomWithIMEI() IMEI:"+imei);
		if(imei != null) {
			try {
				// Only decimal device ids parse. The seed adds the current time, so two calls on
				// the same device still get different sequences; if the sum overflows it simply
				// wraps.
				long seed = Long.parseLong(imei);
				rand = new Random(seed+System.currentTimeMillis());
			} catch (NumberFormatException e) {
				// device id is not decimal (e.g. a hex MEID)
				rand = new Random();
			}
		} else {
			rand = new Random();
		}
		return rand;
	}
	/*
	 * isAppStandby
	 */
	public static boolean isAppStandby(Context context){
		boolean isInactive = false;
		// App standby exists only from M on, so earlier versions always report false.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			 UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
			isInactive = usm.isAppInactive(context.getPackageName());
			log.d("isAppStandby:"+isInactive);
		}
		return isInactive;
	}
}
