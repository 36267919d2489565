package jp.norvemex.mobileid.installer.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;

import java.util.Date;
import java.util.List;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.service.UpdateShortcutsService;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Receives package added or package replaced intents.
 *
 * <ul>
 * <li><em>MY_PACKAGE_REPLACED</em> - Uses this intent to detect when the installer has itself been updated.</li>
 * <li><em>PACKAGE_ADDED</em> - Processes any installed VPLs and adds a short-lived alarm to update the launcher shortcut.</li>
 * </ul>
 *
 */
public class InstallAPKReceiver extends BroadcastReceiver {
	private final Logger log = Logger.getLogger(InstallAPKReceiver.class);

	/**
	 * These four keys form a two-slot history: the current pair moves into the previous pair each
	 * time the installer is replaced.
	 */
	private static final String PREF_PREV_VERSION_NAME = "InstallAPKReceiver.PREF_PREV_VERSION_NAME";
	private static final String PREF_PREV_VERSION_CODE = "InstallAPKReceiver.PREF_PREV_VERSION_CODE";
	private static final String PREF_CURR_VERSION_NAME = "InstallAPKReceiver.PREF_CURR_VERSION_NAME";
	private static final String PREF_CURR_VERSION_CODE = "InstallAPKReceiver.PREF_CURR_VERSION_CODE";

	/**
	 * Used to handle MY_PACKAGE_REPLACED and PACKAGE_ADDED intents.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent is dereferenced without a null check, so the framework must always supply
		// one.
		String action = intent.getAction();
		log.d("onReceive(): action = " + action);
		if(!Util.isWorkProfileUser(context)) {
			if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
				processMyPackageReplaced(context, intent);
			} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				processPackageAdded(context, intent);
			} else {
				log.w("onReceive(): Unhandled action = " + action);
			}
		}
	}

	/**
	 * Checks version of installer and puts up a notification if installer updated and
	 * user isn't running headless.
	 */
	private void processMyPackageReplaced(Context context, Intent intent) {
		if (log.isDebugLoggable()) {log.d("processMyPackageReplaced()");}
		// Runs on a new thread so the package lookup and preference commit stay off the thread
		// that calls onReceive.
		new Thread(new MyPackageReplacedRunnable(this)).start();
	}

	/**
	 * Inner class to process MY_PACKAGE_REPLACED intents.
	 */
	private static class MyPackageReplacedRunnable implements Runnable {
		private InstallAPKReceiver mReceiver = null;

		/**
		 * Class constructor for new instance.
		 *
		 * @param receiver
		 *            received for MY_PACKAGE_REPLACED
		 */
		public MyPackageReplacedRunnable(InstallAPKReceiver receiver) {
			mReceiver = receiver;
		}

		/**
		 * Runs the version preference update in background thread.
		 */
		@Override
		public void run() {
			if (mReceiver.log.isDebugLoggable()) {mReceiver.log.d("MyPackageReplacedReceiver.run()");}
			mReceiver.updateVersionPreferences();
		}

	}

	private void updateVersionPreferences() {
		// When nothing is stored yet, the defaults "NA" and 0 are used. A first run therefore
		// always counts as an upgrade, because any real version code is at least 0.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
		String prevVersionName = prefs.getString(PREF_PREV_VERSION_NAME, "NA");
		int prevVersionCode = prefs.getInt(PREF_PREV_VERSION_CODE, 0);
		String currVersionName = prefs.getString(PREF_CURR_VERSION_NAME, "NA");
		int currVersionCode = prefs.getInt(PREF_CURR_VERSION_CODE, 0);
		if (log.isDebugLoggable()) {log.d("updateVersionPreferences(): CURRENT SETTING = Prev = " + prevVersionCode + " - "
				+ prevVersionName + " Curr = " + currVersionCode + " - " + currVersionName);}
		try {
			PackageInfo packageInfo = Util.getApplication().getPackageManager()
					.getPackageInfo(Util.getApplication().getPackageName(), 0);
			String newVersionName = null;
			int newVersionCode = 0;
			if (packageInfo != null) {
				newVersionName = packageInfo.versionName;
				newVersionCode = packageInfo.versionCode;
				// Shift the stored version into the previous slot before writing the new one. For
				// example, stored current 12 and installed 13 give previous 12 and current 13.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(PREF_PREV_VERSION_NAME, currVersionName);
				editor.putInt(PREF_PREV_VERSION_CODE, currVersionCode);
				editor.putString(PREF_CURR_VERSION_NAME, newVersionName);
				editor.putInt(PREF_CURR_VERSION_CODE, newVersionCode);
				boolean okay = editor.commit();
				log.d("updateVersionPreferences(): Result committing version shared preferences below: " + okay);
				log.d("updateVersionPreferences(): Prev = " + currVersionCode + " - "
						+ currVersionName + " Curr = " + newVersionCode + " - " + newVersionName);

				// The notification appears on an upgrade or a reinstall of the same code (13 >=
				// 12, 12 >= 12). A downgrade still shifts the preferences but shows no
				// notification.
				if( newVersionCode >= currVersionCode ) {
					sendBroadcast();
				}
			}
		} catch (PackageManager.NameNotFoundException exception) {
			log.i("updateVersionPreferences(): ", exception);
		}
	}

	private void sendBroadcast() {
		if (log.isDebugLoggable()) { log.d("sendBroadcast()"); }

		// Headless clients get no notification; only the version preferences are updated for them.
		if( Util.isHeadlessClient() == false ){

			Notification n;

			NotificationCompat.Builder builder = new NotificationCompat.Builder(Util.getApplication());
			builder.setContentTitle(Util.getApplication().getText(R.string.client_update_title));
			builder.setContentText(Util.getApplication().getText(R.string.client_update_text));
			builder.setTicker(Util.getApplication().getText(R.string.client_update_text));
			builder.setSmallIcon(R.drawable.ic_stat_notify_id);
			// Lollipop and later take a color here; older versions get the icon as a bitmap
			// instead. The cast requires ic_stat_notify_id to load as a BitmapDrawable on those
			// versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Lollipop
				builder.setColor(Color.rgb(0x92, 0xc4, 0xdd));
			} else {
				builder.setLargeIcon(((BitmapDrawable) Util.getApplication().getResources().getDrawable(R.drawable.ic_stat_notify_id)).getBitmap());
			}
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText( Util.getApplication().getString(R.string.client_update_text)) );
			n = builder.build();
			// FLAG_AUTO_CANCEL removes the notification when the user taps it.
			n.flags |= Notification.FLAG_AUTO_CANCEL;

			NotificationManager manager = ((NotificationManager) Util.getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE));
			// Fixed id 5: cancelling first replaces any earlier update notice, so at most one is
			// shown.
			manager.cancel(5);
			manager.notify(5, n);
		}
	}

	/**
	 * Handles processing of VPLs from PACKAGE_ADDED intents.
	 */
	private void processPackageAdded(Context context, Intent intent) {
		if (log.isDebugLoggable()) {log.d("processPackageAdded()");}
		new Thread(new PackageAddedRunnable(this, intent)).start();
	}

	/**
	 * Inner class to process PACKAGE_ADDED intents.
	 */
	private static class PackageAddedRunnable implements Runnable {
		private InstallAPKReceiver mReceiver = null;
		private Intent mIntent = null;

		/**
		 * Class constructor for new instance.
		 *
		 * @param receiver received for package added
		 * @param intent   contains the associated package name
		 */
		public PackageAddedRunnable(InstallAPKReceiver receiver, Intent intent) {
			mReceiver = receiver;
			mIntent = intent;
		}

		/**
		 * Runs the VPL removal code in background thread.
		 */
		@Override
		public void run() {
			if (mReceiver.log.isDebugLoggable()) {mReceiver.log.d("PackageAddedReceiver.run() mIntent:" + mIntent);}
			mReceiver.removeAnyVpls(mIntent);
			// Update the stored launch intent and component version for the added package
			updateDB( mIntent );
		}

		private void updateDB( Intent intent ){
			// Assumes the broadcast carries a package: URI. The scheme-specific part is the
			// package name.
			String packageName = intent.getData().getSchemeSpecificPart();
			PackageManager pm = Util.getApplication().getPackageManager();
			PackageInfo pInfo;
			try {
				pInfo = pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);

				String appName = (String) pInfo.applicationInfo.loadLabel(pm);
				final Intent launchIntent = new Intent();
				launchIntent.setAction(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// Lists every launcher activity on the device, then keeps only those in the added
				// package.
				List<ResolveInfo> intentList = pm.queryIntentActivities(launchIntent, 0);
				Intent slotIntent = null;
				// Try to find the package name among the list of launch action activities
				for (ResolveInfo appSlot : intentList) {
					if (appSlot.activityInfo.packageName.equals(packageName)) {
						String className = appSlot.activityInfo.name;
						final ComponentName cn = new ComponentName(packageName, className);
						slotIntent = new Intent();
						slotIntent.setComponent(cn);
						slotIntent.setAction(Intent.ACTION_MAIN);
						slotIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						slotIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						mReceiver.log.d("updateDB() intent:" + slotIntent.toUri(0));
					}
				}
				int updateFavorite = 0;
				if( slotIntent != null ) {
					ContentValues values = new ContentValues();
					values.put("intent", slotIntent.toUri(0));
					// Favorites are matched by the app's label, not by package name. Every
					// favorite with that title gets the new launch intent. If no launcher activity
					// is found, favorites are left unchanged.
					updateFavorite = Util.getApplication().getContentResolver().update(ContentProvider.URI_INSTALLER_FAVORITES, values, "title = ?", new String[]{appName});
				}
				ContentValues values = new ContentValues();
				// Components are matched by package, and the installed versionCode is stored for
				// them.
				values.put("componentVersion", pInfo.versionCode );
				int updateComponent = Util.getApplication().getContentResolver().update( ContentProvider.URI, values, "package = ?", new String[]{packageName});
				if( mReceiver.log.isDebugLoggable() ) { mReceiver.log.d("updateDB() Favorite update = " + updateFavorite + ", Component updates = " + updateComponent); }
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Removes any associated VPL components when a package is added to the
	 * device. Remove associated stub VPLs and schedules Activity wrapper to
	 * have its click intent updated to a launch intent
	 *
	 * @param intent
	 *            being processed to extract package name
	 */
	private void removeAnyVpls(Intent intent) {
		if (log.isDebugLoggable()) {if( intent.getData() != null ) {log.d("removeAnyVpls(): package = " + intent.getData().getSchemeSpecificPart());}}
		try {
			// A UID extra of 0 is treated as absent, and such broadcasts are skipped.
			if (intent.getIntExtra("android.intent.extra.UID", 0) != 0) {
				PackageManager pm = Util.getApplication().getPackageManager();
				String packageName = intent.getData().getSchemeSpecificPart();
				if (packageName != null) {
					PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
					String appName = (String) packageInfo.applicationInfo.loadLabel(pm);
					log.d("removeAnyVpls(): appName = " + appName);
					// A stub exists when a package named "<package>.vpl" is installed. Only then
					// is the shortcut update scheduled.
					if (Util.hasInstall(packageName+".vpl", Util.getApplication())) {
						removeStub(Util.getApplication(), packageName);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			log.w("removeAnyVpls(): Exception: " + e.getMessage());
		}
	}

	/**
	 * Removes the stub pack associated with the given package name and
	 * schedules an Activity wrapper to have its intent changed from Stub to real
	 * Activity click target.
	 *
	 * @param context
	 *            required for finding resources
	 * @param packageName
	 *            of VPL to remove
	 */
	private void removeStub(Context context, String packageName) {
		// 60000 ms, so the shortcut update fires one minute after the package is added.
		final long delayHolderPeriod = 60000;
		setAlertSingle(context, packageName.hashCode(), (new Date().getTime() + delayHolderPeriod), packageName );
	}

	public void setAlertSingle( Context context, int requestCode, long triggerTime, String packageName ){
		final Intent intent = new Intent(context, UpdateShortcutsService.class );
		intent.setAction(Intent.ACTION_PACKAGE_ADDED);
		intent.putExtra("packageName", packageName );

		// The request code is derived from the package name, so each package gets its own
		// PendingIntent. A repeated call for the same package replaces its pending alarm.
		PendingIntent sender = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device, which is why triggerTime is based
		// on Date rather than elapsed realtime.
		am.set(AlarmManager.RTC_WAKEUP, triggerTime, sender);
	}

}
