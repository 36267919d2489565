/*
 * Keeps the installer's persistent state as static get/set pairs over Android SharedPreferences,
 * and each call fetches the application Context from Util.getApplication() instead of holding one.
 * Most values live in the default shared preferences file. The core pack snapshot is the
 * exception: it is kept as Gson JSON in a separate private file named core_pack. Plain getters
 * return a fixed default when a key is absent, while the device getters fall back to live values
 * from Build, system properties, TelephonyManager or the PackageManager, so a value saved by a
 * setter overrides what the device reports. Setters save with commit(), which writes synchronously
 * before returning.
 */
package jp.norvemex.mobileid.installer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Locale;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;

/**
 * All members are static and nothing is cached in memory, so every read and every write goes
 * straight to the preference store.
 */
public class Preferences {
  private static final Logger log = Logger.getLogger(Preferences.class);

  /**
   * These strings are the stored key names, so renaming one leaves values already saved on a
   * device under the old name, where the getters no longer find them.
   */
  public static final String PREF_SETUP_WIZARD_EXECUTED = "PREF_SETUP_WIZARD_EXECUTED";
  public static final String PREF_PARAM_UPDATE_EXECUTED = "PREF_PARAM_UPDATE_EXECUTED";
  public static final String PREF_TOS_UPDATE_FLAG = "TOS_UPDATE_FLAG";
  public static final String PREF_UI_LOCKED_FLAG = "UI_Locked";
  public static final String PREF_NEXT_PACK_UPDATE_TIME = "PREF_NEXT_PACK_UPDATE_TIME";
  public static final String PREF_LAST_PACK_UPDATE_TIME = "PREF_LAST_PACK_UPDATE_TIME";
  public static final String PREF_MTS_ID_APK_UPDATING_IN_SETUP_WIZARD = "PREF_MTS_ID_APK_UPDATING_IN_SETUP_WIZARD";
  /**
   * Terms entries are keyed as TOS.<language> and TOS.DEFAULT, e.g. TOS.en_US for a language
   * string en_US.
   */
  public static final String PREF_TOS_PREFIX = "TOS";

  public static final String PREF_DEV_MODE_ENABLED = "DEV_MODE_ENABLED";
  public static final String PREF_DEV_MODE_ENABLED_TS = "DEV_MODE_ENABLED_TS";
  /**
   * Used by getDevModeEnabled when no value has been saved yet.
   */
  public static final boolean PREF_DEV_MODE_ENABLED_DEFAULT = false;

  public static final String PREF_NEXT_SEND_REPORT_TIME = "PREF_NEXT_SEND_REPORT_TIME";
  public static final String PREF_SEND_REPORT_BY_POW_CONNECT = "PREF_SEND_REPORT_BY_POW_CONNECT";

  public static final String PREF_NEXT_RETRY_CONNECT_VERIFY_TIME = "PREF_NEXT_RETRY_CONNECT_VERIFY_TIME";
  public static final String PREF_RETRY_CONNECT_VERIFY_BY_POW_CONNECT = "PREF_RETRY_CONNECT_VERIFY_BY_POW_CONNECT";

  public static final String PREF_PACK_UPDATE_BY_POW_CONNECT = "PREF_PACK_UPDATE_BY_POW_CONNECT";
  public static final String PREF_LAST_UPDATE_TIME_FROM_SCHEME = "PREF_LAST_UPDATE_TIME_FROM_SCHEME";

  /**
   * The key constant is declared near the end of the class; a method body may refer to a static
   * field declared later. Returns false until setDefaultPackInstalled has stored a value.
   */
  public static boolean wasDefaultPackInstalled() {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean(PREF_DEFAULT_PACK_INSTALLED, false);
  }

  /**
   * Defaults to false, so a fresh install reports the wizard as not yet run.
   */
  public static boolean wasSetUpWizardExecuted() {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    boolean v = prefs.getBoolean(PREF_SETUP_WIZARD_EXECUTED, false);
    log.d("wasSetUpWizardExecuted() PREF_SETUP_WIZARD_EXECUTED:" + v);
    return v;
  }

  public static boolean wasParamUpdateExecuted() {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    boolean v = prefs.getBoolean(PREF_PARAM_UPDATE_EXECUTED, false);
    log.d("wasParamUpdateExecuted() PREF_PARAM_UPDATE_EXECUTED:" + v);
    return v;
  }

  public static boolean isDefaultPackSameVersion() {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    boolean v = prefs.getBoolean(PREF_DEFAULT_PACK_SAME_VERSION, false);
    log.d("isDefaultPackSameVersion() PREF_DEFAULT_PACK_SAME_VERSION:" + v);
    return v;
  }

  /**
   * Unlike the other boolean setters, returns commit()'s result, which is true only when the value
   * reached storage.
   */
  public static boolean setDefaultPackSameVersion( boolean isSame) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.edit().putBoolean(PREF_DEFAULT_PACK_SAME_VERSION, isSame).commit();
  }

  public static void setDefaultPackInstalled(boolean wasInstalled) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putBoolean(PREF_DEFAULT_PACK_INSTALLED, wasInstalled).commit();
  }

  public static void setSetUpWizardExecuted(boolean wasExecuted) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putBoolean(PREF_SETUP_WIZARD_EXECUTED, wasExecuted).commit();
  }

  public static void setParamUpdateExecuted(boolean wasExecuted) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putBoolean(PREF_PARAM_UPDATE_EXECUTED, wasExecuted).commit();
  }

  public static void setTosUpdateFlag(boolean isUpdated) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putBoolean(PREF_TOS_UPDATE_FLAG, isUpdated).commit();
  }

  public static boolean isTosUpdated() {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean(PREF_TOS_UPDATE_FLAG, false);
  }

  public static boolean isUILocked(){
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean(PREF_UI_LOCKED_FLAG, false);
  }

  public static void setUILockedFlag(boolean enable){
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putBoolean(PREF_UI_LOCKED_FLAG, enable).commit();
  }

  /**
   * The key is TOS.<language>, but getTermsFilename builds it from locale.toString(), so for the
   * two to meet the language must be given in that form, e.g. en_US for Locale.US rather than en.
   */
  public static void setTermsFilename(String language, String version) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putString(PREF_TOS_PREFIX + "." + language, version).commit();
  }

  public static void setDefaultTermsFilename(String version) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putString(PREF_TOS_PREFIX + ".DEFAULT", version).commit();
  }

  /**
   * Returns an empty string when no entry exists for this locale; getDefaultTermsFilename reads
   * the TOS.DEFAULT entry that callers can use instead.
   */
  public static String getTermsFilename(Locale locale) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString(PREF_TOS_PREFIX + "." + locale.toString(), "");
  }

  public static String getDefaultTermsFilename() {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString(PREF_TOS_PREFIX + ".DEFAULT", "");
  }

  /**
   * Returns 0 when nothing has been stored; the primitive from getLong is boxed into a Long.
   */
  public static Long getNextPackUpdateTime() {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getLong(PREF_NEXT_PACK_UPDATE_TIME, 0);
  }

  public static void setNextPackUpdateTime(long time) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putLong(PREF_NEXT_PACK_UPDATE_TIME, time).commit();
  }

  /**
   * Returns 0 when setLastPackUpdateTime has never run.
   */
  public static Long getLastPackUpdateTime() {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getLong(PREF_LAST_PACK_UPDATE_TIME, 0);
  }

  public static void setLastPackUpdateTime(long time) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putLong(PREF_LAST_PACK_UPDATE_TIME, time).commit();
  }

  public static boolean getDevModeEnabled() {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean(PREF_DEV_MODE_ENABLED,PREF_DEV_MODE_ENABLED_DEFAULT);
  }
  /**
   * Stays 0 until setDevModeEnabled runs for the first time.
   */
  public static long getDevModeEnabledTs() {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getLong(PREF_DEV_MODE_ENABLED_TS,0);
  }

  /**
   * The flag and the current wall-clock time go into one Editor and one commit, so they change
   * together; the timestamp records the last call whether it enabled or disabled the mode.
   */
  public static void setDevModeEnabled(boolean isEnabled) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    Editor editor = prefs.edit();
    editor.putBoolean(PREF_DEV_MODE_ENABLED,isEnabled);
    editor.putLong(PREF_DEV_MODE_ENABLED_TS,System.currentTimeMillis());
    editor.commit();
  }

  public static boolean getIDAPKUpdatingInSetupWizard() {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Defaults to false when the key is missing.
    return prefs.getBoolean(PREF_MTS_ID_APK_UPDATING_IN_SETUP_WIZARD,false);
  }

  public static void setIDAPKUpdatingInSetupWizard(boolean isUpdate) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    Editor editor = prefs.edit();
    editor.putBoolean(PREF_MTS_ID_APK_UPDATING_IN_SETUP_WIZARD,isUpdate);
    editor.commit();
  }

  public static final String PREF_DEVICE_CARRIER = "PREF_DEVICE_CARRIER";

  /**
   * The system property is only the fallback, so a value saved by setDeviceCarrier wins over it;
   * an empty string is passed as the property's own default.
   */
  public static String getDeviceCarrier() {
    String defaultValue = Util.getAndroidProp("ro.home.operator.carrierid", "");
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String value = prefs.getString(PREF_DEVICE_CARRIER, defaultValue);
    log.d("getDeviceCarrier() carrier:"+value);
    return value;
  }

  public static void setDeviceCarrier(final String carrier) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    Editor editor = prefs.edit();
    editor.putString(PREF_DEVICE_CARRIER, carrier);
    editor.commit();
  }

  /**
   * Get the color to identify the device it is running on.
   */
  public static final String PREF_DEVICE_COLOR = "PREF_DEVICE_COLOR";

  public static String getDeviceColor() {
    // Same override order as the carrier: a saved color wins, and otherwise the property value is
    // used, with "01" passed as its default.
    String defaultValue = Util.getAndroidProp("ro.device.color.prof", "01");
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String value = prefs.getString(PREF_DEVICE_COLOR, defaultValue);
    log.d("getDeviceCarrier() colorPref:"+value);
    return value;
  }

  public static void setDeviceColor(final String color) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    Editor editor = prefs.edit();
    editor.putString(PREF_DEVICE_COLOR, color);
    editor.commit();
  }

  /**
   * Get a string indicating the manufacturer of the device
   */
  public static final String PREF_DEVICE_MAKE = "PREF_DEVICE_MAKE";

  /**
   * With no saved make, the manufacturer string from Build is returned.
   */
  public static String getDeviceMake() {
    String defaultValue = Build.MANUFACTURER;
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String value = prefs.getString(PREF_DEVICE_MAKE, defaultValue);
    log.d("getDeviceMake() makePref:"+value);
    return value;
  }

  public static void setDeviceMake(final String make) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    Editor editor = prefs.edit();
    editor.putString(PREF_DEVICE_MAKE, make);
    editor.commit();
  }

  /**
   * Get a string indicating the model of the device
   */
  public static final String PREF_DEVICE_MODEL = "PREF_DEVICE_MODEL";

  public static String getDeviceModel() {
    // The fallback is Build.DEVICE, the device name, not Build.MODEL.
    String defaultValue = Build.DEVICE;
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String value = prefs.getString(PREF_DEVICE_MODEL, defaultValue);
    log.d("getDeviceModel() modelPref:"+value);
    return value;
  }

  public static void setDeviceModel(final String model) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    Editor editor = prefs.edit();
    editor.putString(PREF_DEVICE_MODEL, model);
    editor.commit();
  }

  /**
   * Get the MEID.
   */
  public static final String PREF_DEVICE_MEID = "PREF_DEVICE_MEID";

  public static String getDeviceMEID() {
    // The TelephonyManager is looked up again on every call.
    TelephonyManager telephoneManager = (TelephonyManager) Util.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    // A missing device id becomes an empty string, as for the MDN, so callers can compare it.
    String defaultValue = telephoneManager.getDeviceId();
    if (defaultValue == null)
      defaultValue = "";
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String value = prefs.getString(PREF_DEVICE_MEID, defaultValue);
    log.d("getDeviceMEID() MEIDPref:"+value);
    return value;
  }

  public static void setDeviceMEID(final String meid) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    Editor editor = prefs.edit();
    editor.putString(PREF_DEVICE_MEID, meid);
    editor.commit();
  }

  /**
   * Get the MDN.
   */
  public static final String PREF_DEVICE_MDN = "PREF_DEVICE_MDN";

  public static String getDeviceMDN() {
    TelephonyManager telephoneManager = (TelephonyManager) Util.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    // getLine1Number can return null, for example when the SIM does not report a number.
    String defaultValue = telephoneManager.getLine1Number();
    if (defaultValue == null)
      defaultValue = "";
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String value = prefs.getString(PREF_DEVICE_MDN, defaultValue);
    log.d("getDeviceMDN() MDNPref:"+value);
    return value;
  }

  public static void setDeviceMDN(final String mdn) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    Editor editor = prefs.edit();
    editor.putString(PREF_DEVICE_MDN, mdn);
    editor.commit();
  }

  /**
   * Get the version of the device's operating system.
   */
  public static final String PREF_DEVICE_OS_VERSION = "PREF_DEVICE_OS_VERSION";

  public static String getDeviceOSVersion() {
    // The API level is stored as text, not the release name from Build.VERSION.RELEASE.
    String defaultValue = String.valueOf(Build.VERSION.SDK_INT);  // e.g. 9
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String value = prefs.getString(PREF_DEVICE_OS_VERSION, defaultValue);
    log.d("getDeviceOSVersion() osVersionPRef:"+value);
    return value;
  }

  public static void setDeviceOSVersion(final String osVersion) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    Editor editor = prefs.edit();
    editor.putString(PREF_DEVICE_OS_VERSION, osVersion);
    editor.commit();
  }

  /**
   * Get a string indicating information about the firmware build for the device.
   */
  public static final String PREF_DEVICE_FIRMWARE_VERSION = "PREF_DEVICE_FIRMWARE_VERSION";

  public static String getDeviceFirmwareVersion() {
    // With no saved value, Build.ID, the build label, is returned.
    String defaultValue = Build.ID;
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String value = prefs.getString(PREF_DEVICE_FIRMWARE_VERSION, defaultValue);
    log.d("getDeviceFirmwareVersion() firmwareVersionPref:"+value);
    return value;
  }

  public static void setDeviceFirmwareVersion(final String firmwareVersion) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    Editor editor = prefs.edit();
    editor.putString(PREF_DEVICE_FIRMWARE_VERSION, firmwareVersion);
    editor.commit();
  }

  /**
   * The version of ID APK
   */
  public static final String PREF_ID_VERSION = "PREF_ID_VERSION";

  /**
   * The fallback is this app's own versionCode as decimal text, e.g. versionCode 120 gives "120".
   */
  public static String getDeviceIDVersion() {
    String defaultValue = "";
    try {
      defaultValue = String.valueOf(Util.getApplication().getPackageManager().getPackageInfo(Util.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).versionCode);
    } catch ( NameNotFoundException e ) {
      e.printStackTrace();
    }
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String value = prefs.getString(PREF_ID_VERSION, defaultValue);
    log.d("getDeviceIDVersion() IDVersionPref:"+value);
    return value;
  }

  public static void setDeviceIDVersion(final String IDVersion) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    Editor editor = prefs.edit();
    editor.putString(PREF_ID_VERSION, IDVersion);
    editor.commit();
  }

  /**
   * Enterprise pack ID
   */
  public static final String PREF_ENTERPRISE_PACK_ID = "Enterprise_PackId";

  /**
   * Returns an empty string when no enterprise pack id has been saved.
   */
  public static String getEnterprisePackId() {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString(PREF_ENTERPRISE_PACK_ID, "");
  }

  public static void setEnterprisePackid(final String packId) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putString(PREF_ENTERPRISE_PACK_ID, packId).commit();
  }

  /**
   * The core pack with update details before updating MTS APK
   */
  public static final String PREF_CORE_PACK_OBJ_BEFORE_UPDATE_APK = "PREF_CORE_PACK_OBJ_BEFORE_UPDATE_APK";

  /**
   * The whole pack is written as Gson JSON into the core_pack file, not the default preferences,
   * and getCorePackBeforeUpdateAPK reads the same key from that file.
   */
  public static void setCorePackBeforeUpdateAPK(ServicePackMts corePack) {
    String packJson = new Gson().toJson(corePack);
    SharedPreferences prefs = Util.getApplication().getSharedPreferences("core_pack", Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    editor.putString(PREF_CORE_PACK_OBJ_BEFORE_UPDATE_APK, packJson);
    editor.commit();
  }

  /**
   * Returns null when nothing was saved, because Gson parses the empty-string default to null
   * without throwing.
   */
  public static ServicePackMts getCorePackBeforeUpdateAPK() {
    ServicePackMts corePack = null;
    SharedPreferences prefs = Util.getApplication().getSharedPreferences("core_pack", Context.MODE_PRIVATE);
    String packJson = prefs.getString(PREF_CORE_PACK_OBJ_BEFORE_UPDATE_APK, "");
    Gson gson = new Gson();
    try {
      corePack = gson.fromJson(packJson, ServicePackMts.class);
    } catch (JsonSyntaxException e) {
      log.e("getCorePackBeforeUpdateAPK() can't parse to Gson");
      // Fall back to the older serialized form, or rebuild the core pack from the downloads table
      corePack = (ServicePackMts) SerializeUtil.getSerializePref("PREF_CORE_PACK_OBJ_BEFORE_UPDATE_APK", prefs);
      // The rebuild runs only when the older form gives null and the stored text is longer than
      // three characters; e.g. a stored "{}" of length 2 skips it and the method returns null.
      if(corePack == null && (prefs.getString(PREF_CORE_PACK_OBJ_BEFORE_UPDATE_APK, "{}").length() > 3)) {
        // The rebuilt pack carries only the CORE type and a packId, no update details.
        corePack = new ServicePackMts();
        corePack.setPackType(ServicePack.PackType.CORE);
        ContentResolver resolver = Util.getApplication().getContentResolver();
        // Queries the downloads provider for rows whose packType matches CORE, selecting only the
        // packId column.
        Cursor cursor = resolver.query(ContentProvider.URI_DOWNLOADS, new String[]{ "packId" }, "packType=?",
            new String[]{ ServicePack.PackType.CORE.get() }, null);
        if ( cursor.moveToFirst() ) {
          // Each row overwrites the id, so the last row the cursor returns decides it; with no
          // rows the id is never set.
          do {
            String packId = cursor.getString(cursor.getColumnIndex("packId"));
            corePack.setId(packId);
          } while ( cursor.moveToNext() );
        }
        cursor.close();
      }
    } catch (Throwable e) {
      log.w("getCorePackBeforeUpdateAPK()", e);
    }

    return corePack;
  }

  /**
   * The key is a literal here; getDefaultUpdateShown must use the same string.
   */
  public static void setDefaultUpdateShown(boolean isShown){
    PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putBoolean("showDefaultUpdateFlag", isShown).commit();
  }

  public static boolean getDefaultUpdateShown(){
    return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean("showDefaultUpdateFlag", false);
  }

  /**
   * Defaults to true, so a fresh install reports a first launch until setFirstLaunch(false) is
   * stored.
   */
  public static boolean isFirstLaunch(){
    return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean("firstLaunch", true);
  }

  public static void setFirstLaunch(boolean isFirstLaunch){
    PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putBoolean("firstLaunch", isFirstLaunch).commit();
  }

  /**
   * Also defaults to true, so files count as missing until setCorePackFilesMissing(false) has been
   * stored.
   */
  public static boolean isCorePackFilesMissing(){
    return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean("corePackFilesMissing", true);
  }

  public static void setCorePackFilesMissing(boolean filesCorePackFilesMissing){
    PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putBoolean("corePackFilesMissing", filesCorePackFilesMissing).commit();
  }

  /**
   * Saves the new time only when it differs from the stored one (0 if unset) and reports whether
   * it did. E.g. stored 0 and passed 1500: it stores 1500 and returns true, and a second call with
   * 1500 returns false. Passing 0 on a fresh install returns false, since 0 equals the default.
   */
  public static boolean checkAndUpdateLastUpdateTime(long lastUpdateTime){
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    long storedValue = prefs.getLong(PREF_LAST_UPDATE_TIME_FROM_SCHEME, 0);
    boolean updateExecuted = false;
    if(storedValue != lastUpdateTime) {
      prefs.edit().putLong(PREF_LAST_UPDATE_TIME_FROM_SCHEME, lastUpdateTime).commit();
      updateExecuted = true;
    }

    log.d("checkAndUpdateLastUpdateTimeFromScheme() returns " + updateExecuted);

    return updateExecuted;
  }

  public static void setNextSendReportTime(long time) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putLong(PREF_NEXT_SEND_REPORT_TIME, time).commit();
  }

  /**
   * Returns 0 when no report time has been stored.
   */
  public static Long getNextSendReportTime() {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getLong(PREF_NEXT_SEND_REPORT_TIME, 0);
  }

  /**
   * The value is logged before it is written.
   */
  public static void setSendReportByPowConnect(boolean isSet) {
    log.d("setSendReportByPowConnect() isSet:" + isSet);
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putBoolean(PREF_SEND_REPORT_BY_POW_CONNECT, isSet).commit();
  }

  public static boolean isSendReportByPowConnect() {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Defaults to false.
    return prefs.getBoolean(PREF_SEND_REPORT_BY_POW_CONNECT, false);
  }

  public static void setNextRetryConnectVerifyTime(long time) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putLong(PREF_NEXT_RETRY_CONNECT_VERIFY_TIME, time).commit();
  }

  /**
   * Returns 0 when no retry time has been stored.
   */
  public static Long getNextRetryConnectVerifyTime() {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getLong(PREF_NEXT_RETRY_CONNECT_VERIFY_TIME, 0);
  }

  public static void setRetryConnectVerifyByPowConnect(boolean isSet) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putBoolean(PREF_RETRY_CONNECT_VERIFY_BY_POW_CONNECT, isSet).commit();
  }

  public static boolean isRetryConnectVerifyByPowConnect() {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Defaults to false.
    return prefs.getBoolean(PREF_RETRY_CONNECT_VERIFY_BY_POW_CONNECT, false);
  }

  /** Marks that the user asked to install an available pack update. */
  public static void setPackUpdateRequestReady(boolean isReady) {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putBoolean(PREF_PACK_UPDATE_REQUEST_READY, isReady).commit();
  }

  /**
   * Like setSendReportByPowConnect, this logs before it writes.
   */
  public static void setPackUpdateByPowConnect(boolean isSet) {
    log.d("setPackUpdateByPowConnect() isSet:" + isSet);
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putBoolean(PREF_PACK_UPDATE_BY_POW_CONNECT, isSet).commit();
  }

  public static boolean isPackUpdateByPowConnect() {
    final Context context = Util.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Defaults to false.
    return prefs.getBoolean(PREF_PACK_UPDATE_BY_POW_CONNECT, false);
  }

  /**
   * These keys are declared after the methods that read them; as compile-time constants they are
   * inlined, so their position does not change behavior.
   */
  public static final String PREF_DEFAULT_PACK_INSTALLED = "PREF_DEFAULT_PACK_INSTALLED";
  public static final String PREF_PACK_UPDATE_REQUEST_READY = "PACK_UPDATE_REQUEST_READY";
  public static final String PREF_DEFAULT_PACK_SAME_VERSION = "DEFAULT_PACK_SAME_VERSION";

}
