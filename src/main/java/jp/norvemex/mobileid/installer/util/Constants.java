/*
 * Holds the string constants the installer shares: intent actions, intent extra keys, status
 * values, content provider authorities, a broadcast permission name and a preference key. Section
 * headers group them loosely, and the values use several different namespace prefixes, so a
 * constant's name does not show its prefix. Any sender, receiver or filter matching on exact text
 * stops matching if a value changes here.
 */
package jp.norvemex.mobileid.installer.util;

/**
 * Every field is public static final, so the class carries no state.
 */
public class Constants {
	/**
	 * パック更新完了
	 */
	public static final String ACTION_FINISHED = "com.evdaro.w.installer.ACTION_FINISHED";

	/**
	 * パックインストール完了
	 */
	public static final String ACTION_FINISH_PREPARING = "com.evdaro.w.installer.ACTION_FINISH_PREPARING";
	/**
	 * ステータスの変化を受け取る
	 */
	public static final String ACTION_UPDATE_STATUS = "com.evdaro.w.installer.ACTION_UPDATE_STATUS";

	// ===============================================================================
	// Locals
	// ===============================================================================
	public static final String STATUS_DOWNLOADING = "com.evdaro.id.STATUS_DOWNLOADING";
	/**
	 * The STATUS_* values use the com.evdaro.id prefix, not the com.evdaro.w.installer prefix of
	 * most ACTION_* strings.
	 */
	public static final String STATUS_DOWNLOAD_SUCCESS = "com.evdaro.id.STATUS_DOWNLOAD_SUCCESS";
	public static final String STATUS_DOWNLOAD_FAILED = "com.evdaro.id.STATUS_DOWNLOAD_FAILED";
	public static final String STATUS_DOWNLOAD_NO_ACTION = "com.evdaro.id.STATUS_DOWNLOAD_NO_ACTION";
	/**
	 * The install statuses mirror the download ones (in progress, success, failure); only the
	 * download side has a NO_ACTION value.
	 */
	public static final String STATUS_INSTALLING = "com.evdaro.id.STATUS_INSTALLING";
	public static final String STATUS_INSTALL_SUCCESS = "com.evdaro.id.STATUS_INSTALL_SUCCESS";
	public static final String STATUS_INSTALL_FAILED = "com.evdaro.id.STATUS_INSTALL_FAILED";
	/**
	 * One of several prefixes here that differ from the installer and id ones, as do
	 * FORCE_STOP_APPLICATION and SET_PREFERRED_APPLICATION.
	 */
	public static final String INTENT_ACTION_SETUP_COMPLETED = "com.evdaro.android.ACTION_SETUP_COMPLETED";
	public static final String ACTION_INSTALL = "com.evdaro.id.ACTION_INSTALL";        // intent to request installation of a pack
	/**
	 * A bare name with no dots, unlike the namespaced strings around it.
	 */
	public static final String DIR_NAME_SHORT = "SprintID";

	public static final String ACTION_NOTIFICATION = "com.evdaro.w.installer.ACTION_NOTIFICATION";        // intent to receive notifications send by client plugin

	public static final String ACTION_ABORT_INSTALL = "com.evdaro.w.installer.ACTION_ABORT_INSTALL";        // intent that signals an installation failure;

	public static final String ACTION_OFFER_DEFAULTS = "com.evdaro.w.installer.ACTION_OFFER_DEFAULTS";
	public static final String ACTION_FINISHED_INSTALL_WITH_ERRORS = "com.evdaro.w.installer.ACTION_FINISHED_INSTALL_WITH_ERRORS";

	public static final String ACTION_DISMISS_DIALOG = "com.evdaro.w.installer.ACTION_DISMISS_DIALOG";
	public static final String ACTION_CONFIGURING_HOMESCREEN = "com.evdaro.w.installer.ACTION_CONFIGURING_HOMESCREEN";

	/**
	 * One removal action per item kind; the same five kinds reappear as the keys EXTRA_APPS
	 * through EXTRA_WALLPAPERS.
	 */
	public static final String ACTION_REMOVED_APP = "com.evdaro.w.installer.ACTION_REMOVED_APP";
	public static final String ACTION_REMOVED_BOOKMARKS = "com.evdaro.w.installer.ACTION_REMOVED_BOOKMARKS";
	public static final String ACTION_REMOVED_SHORTCUTS = "com.evdaro.w.installer.ACTION_REMOVED_SHORTCUTS";
	public static final String ACTION_REMOVED_WALLPAPER = "com.evdaro.w.installer.ACTION_REMOVED_WALLPAPER";
	public static final String ACTION_REMOVED_RINGTONE  = "com.evdaro.w.installer.ACTION_REMOVED_RINGTONE";

	/**
	 * AlarmUtil's pack-update alarm targets its service by class and sets no action, so it does
	 * not carry this string.
	 */
	public static final String ACTION_ALARM = "com.evdaro.w.installer.ACTION_ALARM";

	public static final String FORCE_STOP_APPLICATION = "com.evdaro.action.FORCE_STOP_APPLICATION"; // Force stop applications installed from this pack
	public static final String SET_PREFERRED_APPLICATION = "com.evdaro.action.SET_PREFERRED_APPLICATION"; // Set unique app installed for the same category
	/**
	 * Same text as the prefix that most ACTION_ and EXTRA_ strings here begin with.
	 */
	public static final String ID_CLIENT_PACKAGE_NAME = "com.evdaro.w.installer";
	/**
	 * The leading dot marks a class name relative to a package. For example, joined to
	 * ID_CLIENT_PACKAGE_NAME it gives com.evdaro.w.installer.SprintIdHome.
	 */
	public static final String ID_FAKE_HOME_CLASSNAME = ".SprintIdHome";
	/**
	 * Has an extra action segment that the other ACTION_ strings with this prefix lack.
	 */
	public static final String ACTION_CALL_FROM_INTENT_SENDER = "com.evdaro.w.installer.action.CALL_FROM_INTENT_SENDER";

	/**
	 * Despite the doubled name, its value ends in EXTRA_PACK_ID, while EXTRA_PACK_ID below ends in
	 * packId. Together with PACK_ID, these are three different pack ID keys, and a receiver only
	 * finds a value under the exact key it was put with.
	 */
	public static final String EXTRA_EXTRA_PACK_ID = "com.evdaro.w.installer.EXTRA_PACK_ID";
	/**
	 * A different key from EXTRA_STATUS_PERCENT in the broadcast section.
	 */
	public static final String EXTRA_PERCENT_FINISHED = "com.evdaro.w.installer.EXTRA_PERCENT_FINISHED";
	public static final String PACKAGE_NAME_PREFACT = "com.evdaro.w.prefact";

	//コンテントプロバイダ向け
	public static final String CONTENT_PROVIDER_AUTHORITY = "com.evdaro.installer";
	/**
	 * A provider authority has to match the one its provider declares; this and
	 * CONTENT_PROVIDER_AUTHORITY are two separate authorities.
	 */
	public static final String SUGGEST_PROVIDER_AUTHORITY = "com.evdaro.w.installer.SuggestProvider";
	/**
	 * When given as the receiver permission of a broadcast, only apps holding this permission
	 * receive it.
	 */
	public static final String BROADCAST_PERMISSION = "com.evdaro.id.permission.PACK_ACTIVITY";
	/**
	 * Shares the id prefix with ACTION_INSTALL.
	 */
	public static final String ACTION_DOWNLOAD = "com.evdaro.id.ACTION_DOWNLOAD";
	/**
	 * Uses the com.evdaro.id prefix. EXTRA_STATUS_MESSAGE below is a different key that also ends
	 * in EXTRA_STATUS.
	 */
	public static final String EXTRA_STATUS = "com.evdaro.id.EXTRA_STATUS";
	/**
	 * Follows the doubled EXTRA_EXTRA_ naming of EXTRA_EXTRA_PACK_ID, with the same installer
	 * prefix.
	 */
	public static final String EXTRA_EXTRA_EXCLUDE_PACK_ID = "com.evdaro.w.installer.EXTRA_EXCLUDE_PACK_ID";

	//Setup Wizard向け
	public static final String EXTRA_REMOVED_ITEM = "com.evdaro.w.installer.EXTRA_REMOVED_ITEM";
	public static final String EXTRA_WALLPAPER_URI = "com.evdaro.w.installer.EXTRA_WALLPAPER_URI";
	public static final String EXTRA_RINGTONE_URI = "com.evdaro.w.installer.EXTRA_RINGTONE_URI";
	public static final String EXTRA_NOTIFICATION_URI = "com.evdaro.w.installer.EXTRA_NOTIFICATION_URI";
	public static final String EXTRA_ALARM_URI = "com.evdaro.w.installer.EXTRA_ALARM_URI";
	public static final String SETUP_WIZARD_FLOW = "com.evdaro.w.installer.SETUP_WIZARD_FLOW";
	/**
	 * Not a namespaced intent string; its name marks it as a preference key.
	 */
	public static final String PREF_ACTION_SETUP_COMPLETED_RECEIVED = "MiscReceiver.sprint.setup.completed.received";

	// ===============================================================================
	// Broadcast intents
	// ===============================================================================
	public static final String EXTRA_STATUS_MESSAGE = "com.evdaro.w.installer.EXTRA_STATUS";
	public static final String EXTRA_STATUS_PERCENT = "com.evdaro.w.installer.EXTRA_STATUS_PERCENT";
	public static final String EXTRA_VERSION = "com.evdaro.w.installer.EXTRA_VERSION";

	// ===============================================================================
	// Pack setup details
	// ===============================================================================
	public static final String EXTRA_APPS = "com.evdaro.w.installer.apps";
	/**
	 * These keys end in lowercase plural words, unlike most other EXTRA_ keys here.
	 */
	public static final String EXTRA_BOOKMARKS = "com.evdaro.w.installer.bookmarks";
	public static final String EXTRA_SHORTCUTS = "com.evdaro.w.installer.shortcuts";
	public static final String EXTRA_RINGTONES = "com.evdaro.w.installer.ringtones";
	public static final String EXTRA_WALLPAPERS = "com.evdaro.w.installer.wallpapers";

	public static final String PACK_ID = "com.evdaro.w.installer.PACK_ID";
	public static final String PACK_NAME = "com.evdaro.w.installer.PACK_NAME";

	public static final String EXTRA_PACK_ID = "com.evdaro.w.installer.packId";

	public static final String IS_UPDATE_PROCESS = "com.evdaro.w.installer.IS_UPDATE_PROCESS";

	public static final String ERROR_COUNT = "com.evdaro.w.installer.ERROR_COUNT";
	public static final String ERROR_CODE = "com.evdaro.w.installer.ERROR_CODE";
	public static final String ERROR_REASON = "com.evdaro.w.installer.ERROR_REASON";

	// ===============================================================================
	// Auto Update
	// ===============================================================================
	public static final String ACTION_AUTO_UPDATE_ON = "com.evdaro.id.enterprise.ACTION_AUTO_UPDATE_ON";
	/**
	 * The auto-update pair uses its own com.evdaro.id.enterprise prefix.
	 */
	public static final String ACTION_AUTO_UPDATE_OFF = "com.evdaro.id.enterprise.ACTION_AUTO_UPDATE_OFF";

	// ===============================================================================
	// Test
	// ===============================================================================
	public static final String INTENT_RUN_TEST = "com.evdaro.w.installer.receiver.TestReceiver.RUN_TEST";

	public static final String EXTRA_VALUE_SECRET = "sprint";
}
