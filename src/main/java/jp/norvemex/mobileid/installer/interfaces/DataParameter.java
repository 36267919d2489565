/*
 * Collects the constants shared across the installer: configuration and preference keys, numeric
 * error codes, intent extra and action strings, download status values, handler message codes and
 * setup-wizard broadcast strings. The nested classes are inner classes that hold only compile-time
 * constants, so they serve purely as namespaces and are never instantiated. The two pack id fields
 * at the top are the only values that can change at run time.
 */
package jp.norvemex.mobileid.installer.interfaces;

public class DataParameter {

	/**
	 * Unlike every other member, this and CORE_PACK_ID are public static but not final, so any
	 * code can reassign them and readers see the last value written; they are also not inlined as
	 * compile-time constants.
	 */
	public static long DEFAULT_PACK_ID = 0;
	/**
	 * -1 keeps the core pack id apart from the default id 0 and from any id that counts upward
	 * from there.
	 */
	public static long CORE_PACK_ID = -1;
	
	/**
	 * Keys for configuration values; each constant holds the literal key text, so changing a
	 * string changes the key every caller looks up, while renaming the constant does not.
	 */
	public class Config {
		public static final String AUTO_CLICK_AFTER_WAIT = "autoClickPackInstalledDialogWait";
		public static final String DEVICE_COLOR = "deviceColor";
		public static final String DEVICE_HAS_SIMCARD = "deviceHasSimCard";
		public static final String DEVICE_CARRIER = "deviceCarrier";
		public static final String DEVICE_MANUFACTURER = "deviceManufacturer";
		public static final String DEVICE_MODEL = "deviceModel";
		public static final String DEVICE_VERSION = "deviceVersion";
		public static final String DEVICE_OS = "deviceOs";
		public static final String DEVICE_ID_VERSIONCODE = "deviceIdVersionCode";
		public static final String DEV_MODE_DURATION = "devModeDuration";
		public static final String DEV_MODE_PASS_PHRASE = "devModePassPhrase";
		public static final String INFO_LOGS_ON = "infoLogsOn";
		public static final String MINIMUM_SPACE_REQUIRED_MB = "minimumSpaceRequiredMb";
		/**
		 * MDN and MEID are upper-case keys, unlike the camelCase keys around them, and must be
		 * written exactly as shown.
		 */
		public static final String DEVICE_MDN = "MDN";
        public static final String DEVICE_MEID = "MEID";
		public static final String RINGTONE_PRE_SET_PATH = "RingtonePreSetPath";
		public static final String UPDATE_CHECK_INTERVAL = "updateCheckInterval";
		public static final String UPDATE_CHECK_WINDOW = "updateCheckWindow";
		public static final String UPDATE_CHECK_START_HOUR = "updateCheckStartHour";
		public static final String ENTERPRISE_CONNECTION_RETRY_INTERVAL = "enterpriseConnectionRetryInterval";
		public static final String ENTERPRISE_CONNECTION_RETRY_COUNT = "enterpriseConnectionRetryCount";
		public static final String STATUS_BROADCAST_INTERVAL = "statusBroadcastInterval";
		public static final String AUTO_PULL_CHECK_UPDATE_PACK = "autoPullCheckUpdatePack";
		public static final String APP_DEV_SITE_NEWS_URL = "appDevSiteNewsUrl";
		public static final String SPACE_REQUIRED_MULTIPLIER = "spaceRequiredMultiplier";
		public static final String IS_ROAMING = "isRoaming";
		public static final String ALLOW_UPDATE_CHECK_WHILE_ROAMING = "allowUpdateCheckWhileRoaming";
		public static final String MAX_MOBILE_NETWORK_PACK_SIZE = "maxMobileNetworkPackSize";
        public static final String NON_CHARGE_HOST_NAME = "nonChargeHostName";
		public static final String SIDE_LOAD_DIRECTORY = "sideLoadDirectory";
		public static final String SPLASH_ENABLED = "splashEnabled";
		public static final String SETUP_WIZARD_WITH_DIALOGS = "setupWizardWithDialogs";
	}
	
	/**
	 * Integer error codes grouped by hundreds: 10 to 40 for provisioning, connection and
	 * registration, 200s for downloads, 300 to 400 for pack installs, 500s for pack details.
	 */
	public class ErrorCode {
	    public static final int DEVICE_NOT_PROVISIONED = 10;
	    
	    public static final int CANNOT_CONNECT_TO_SERVER = 20;
		
	    public static final int FAIL_REGISTER = 30;
	    
        /**
         * By value 22 sits between the server code (20) and the register code (30), although it is
         * declared after them.
         */
        public static final int DUPLICATE_REGISTRATION = 22;
        
	    public static final int PAYLOAD_NUMBER_FORMAT_EXCEPTION = 40;
	    
	    // Pack install errors.
        public static final int PACK_INSTALL_UNKNOWN = 300;
        public static final int PACK_INSTALL_APK = 310;
        public static final int PACK_INSTALL_APK_NO_SPACE = 311;
        public static final int PACK_INSTALL_APK_CLIENT = 312;
        public static final int PACK_INSTALL_WALLPAPER = 330;
        public static final int PACK_INSTALL_RINGTONE = 340;
        public static final int PACK_INSTALL_BOOKMARK = 350;
        public static final int PACK_INSTALL_PREFACT = 360;
        /**
         * BusinessHomeScreenHelper sets 370 as the install reason code, paired with the string
         * below as the reason, whenever a sendToUri attribute is missing, malformed or the copy to
         * its target fails.
         */
        public static final int PACK_INSTALL_BAD_CONTENT = 370;
        /**
         * This is a String, not an int, and it is stored through a separate setter from the
         * numeric code above.
         */
        public static final String PACK_INSTALL_BAD_CONTENT_SENDTOURI = "1";        // Append '1' - couldn't send to URI.
        public static final int PACK_INSTALL_CORE_CONFIG = 371;
        public static final int PACK_INSTALL_CORE_TOS = 372;
        public static final int PACK_INSTALL_NO_TITLE = 380;
	    public static final int PACK_INSTALL_LAYOUT_PARSE = 400;
        
        // Download errors.
        public static final int DOWNLOAD_CHECKSUM_FAILED        = 210;
        public static final int DOWNLOAD_ERROR_REQUIRE_PERMISSION = 220;
        
        // pack details error
        public static final int PACK_DETAILS_INVALID_PACK_ID    = 500;
        public static final int PACK_DETAILS_NO_PACK_ID         = 501;
        public static final int PACK_DETAILS_NO_TITLE           = 502;
        public static final int PACK_DETAILS_NO_PACK_AVAILABLE  = 510;
        public static final int PACK_DETAILS_RESTRICTED         = 511;
        
        // Core install error
        public static final int FAIL_INSTALL_PACK_CORE = 300;
	}
	
	/**
	 * Names of Android system properties; the ro. prefix marks read-only properties that are set
	 * when the device boots.
	 */
	public class AndroidProp {
		public static final String HOME_OPERARTOR_CARRIER_ID = "ro.home.operator.carrierid"; //$NON-NLS-1$
		public static final String DEVICE_COLOR_PROF = "ro.device.color.prof"; //$NON-NLS-1$
	}
	
	public class IDUpdate {
		/**
		 * A fixed id, so posting another notification with id 5 replaces the earlier one rather
		 * than stacking a second.
		 */
		public static final int NOTIFICATION_ID = 5;
	}
	
	/**
	 * Extra keys carry a package-style prefix so they do not collide with extras that other apps
	 * put on the same intent.
	 */
	public class IntentExtra {
		public static final String IS_UPDATE_PROCESS = "com.evdaro.w.installer.IS_UPDATE_PROCESS";
		public static final String ERROR_CODE = "com.evdaro.w.installer.ERROR_CODE";
        public static final String ERROR_COUNT = "com.evdaro.w.installer.ERROR_COUNT";
		public static final String ERROR_REASON = "com.evdaro.w.installer.ERROR_REASON";
		public static final String PACK_ID = "com.evdaro.w.installer.PACK_ID";
		public static final String PACK_NAME = "com.evdaro.w.installer.PACK_NAME";
        public static final String SETUP_WIZARD_FLOW = "com.evdaro.w.installer.SETUP_WIZARD_FLOW";
	}

	public class PackZip {
		/**
		 * Name of the JSON manifest entry looked up inside a pack zip archive.
		 */
		public static final String MTS_MANIFEST_ENTRY = "manifest.json";
	}
	
	public class Dev {
		public static final String DIR_NAME_SHORT = "SprintID";
	}
	
	/**
	 * Preference keys for the stored state of a single pack.
	 */
	public class PackInfo {
		public static final String PREF_PACK_ID = "packId";
		public static final String PREF_PACK_NAME = "packName";
        public static final String PREF_PACK_VERSION = "packVersion";
        public static final String PREF_PACK_VERSION_CODE = "packVersionCode";
		public static final String PREF_ACTIVATION_TIME = "activationTime";
		public static final String PREF_IS_DEFAULT = "isDefault";
		public static final String PREF_IS_NEW_INSTALL = "isNewInstall";
		public static final String PREF_IS_LOCKED = "isLocked";
		public static final String PREF_IS_UPDATE_AVAILABLE = "isUpdateAvailable";
		public static final String PREF_PACK_PSI_ID = "packPsiId";
	}
	
	/**
	 * Download status strings: the progress steps from INITIATED to INSTALLED, then the FAILED_
	 * values that give the failing stage, then UNAVAILABLE.
	 */
	public class Download {
        public static final String DL_SOURCE_PSI = "PSI";
        public static final String DL_STATUS_INITIATED = "INITIATED";
        public static final String DL_STATUS_STARTED = "STARTED";
        public static final String DL_STATUS_DOWNLOADING = "DOWNLOADING";
        public static final String DL_STATUS_READY_TO_INSTALL = "READY_TO_INSTALL";
        public static final String DL_STATUS_INSTALLING = "INSTALLING";
        public static final String DL_STATUS_INSTALLED = "INSTALLED";
        public static final String DL_STATUS_FAILED_DEVICE = "FAILED_DEVICE";
        public static final String DL_STATUS_FAILED_FILE = "FAILED_FILE";
        public static final String DL_STATUS_FAILED_INSTALL = "FAILED_INSTALL";
        public static final String DL_STATUS_FAILED_NETWORK = "FAILED_NETWORK";
        public static final String DL_STATUS_FAILED_SECURITY = "FAILED_SECURITY";
        public static final String DL_STATUS_FAILED_SERVER = "FAILED_SERVER";
        public static final String DL_STATUS_FAILED_PREP = "FAILED_PREP";
        public static final String DL_STATUS_UNAVAILABLE = "UNAVAILABLE";
    }
	
	/**
	 * Action strings for intents and broadcasts during installation.
	 */
	public class Install {
		public static final String ACTION_DISMISS_DIALOG = "com.evdaro.w.installer.ACTION_DISMISS_DIALOG";
		public static final String ACTION_OFFER_DEFAULTS = "com.evdaro.w.installer.ACTION_OFFER_DEFAULTS";
		public static final String ACTION_CONFIGURING_HOMESCREEN = "com.evdaro.w.installer.ACTION_CONFIGURING_HOMESCREEN";
        public static final String ACTION_UPDATE_STATUS = "com.evdaro.w.installer.ACTION_UPDATE_STATUS";
        public static final String ACTION_ABORT_INSTALL = "com.evdaro.w.installer.ACTION_ABORT_INSTALL";
		public static final String ACTION_FINISHED_INSTALL_WITH_ERRORS = "com.evdaro.w.installer.ACTION_FINISHED_INSTALL_WITH_ERRORS";
		/**
		 * A directory name, not an action, even though it shares this class with the actions.
		 */
		public static final String WALLPAPERS_DIR = "wallpapers";
		
	}
	
	/**
	 * Handler message what codes: completion, dismissal and item removal are positive, while
	 * cancel (-102) and error (-103) are negative, so finish and cancel differ only in sign.
	 */
	public class InstallingWhatMsg {
		public static final int WHAT_MESSAGE_FINISHED_INSTALL = 102;
		public static final int WHAT_MESSAGE_CANCLE_INSTALL = -102;
		public static final int WHAT_MESSAGE_ERROR_INSTALL = -103;
        public static final int WHAT_MESSAGE_DISMISS_DIALOG = 104;
		public static final int WHAT_MESSAGE_REMOVE_ITEMS = 105;

	}
		
	public class LoadDetails {
		public static final String ACTION_FINISH_PREPARING = "com.evdaro.w.installer.ACTION_FINISH_PREPARING";
	}
	
	public class MTSPermissionInfo {
		public static final String PERMISSION_GROUP_DEFAULT = "Default";
	}
	
	public class Attribute {
		/**
		 * Attribute keys for picking a locale-specific value, with default naming the fallback
		 * entry.
		 */
		public static final String KEY_LOCALE = "locale";
		public static final String KEY_DEFAULT = "default";
	}
	
	/**
	 * Strings for the setup-wizard broadcast: an action, the permission name sent with it, the
	 * extra key for status, and the status values.
	 */
	public class ActionForSetupWizard {
        public static final String BROADCAST_INSTALL_DIALOG_DISMISS = "jp.norvemex.mobileid.INSTALL_DIALOG_DISMISS";
        public static final String BROADCAST_PERMISSION = "com.evdaro.id.permission.PACK_ACTIVITY";
        public static final String EXTRA_STATUS = "com.evdaro.id.EXTRA_STATUS";
        public static final String STATUS_DOWNLOADING = "com.evdaro.id.STATUS_DOWNLOADING";
        public static final String STATUS_DOWNLOAD_SUCCESS = "com.evdaro.id.STATUS_DOWNLOAD_SUCCESS";
        public static final String STATUS_DOWNLOAD_FAILED = "com.evdaro.id.STATUS_DOWNLOAD_FAILED";
        public static final String STATUS_INSTALLING = "com.evdaro.id.STATUS_INSTALLING";
        public static final String STATUS_INSTALL_SUCCESS = "com.evdaro.id.STATUS_INSTALL_SUCCESS";
        public static final String STATUS_INSTALL_FAILED = "com.evdaro.id.STATUS_INSTALL_FAILED";
        public static final String STATUS_DOWNLOAD_NO_ACTION = "com.evdaro.id.STATUS_DOWNLOAD_NO_ACTION";
        /**
         * These two values are plain words rather than prefixed strings, so they must be compared
         * exactly as written.
         */
        public static final String VALUE_STATUS_FATAL = "Fatal";
        public static final String VALUE_STATUS_RETRY = "Retry";
	}
}
