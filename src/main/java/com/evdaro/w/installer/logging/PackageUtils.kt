/*
 * Gathers stateless helpers used across the installer: package-manager queries about other apps,
 * phone number (MDN) normalisation, Gson conversions between JSON strings and lists or maps,
 * action bar styling and list-item label text. Every helper lives in the companion object and
 * takes any Context it needs as an argument, so they share no state. The injectable instance only
 * carries a Context for callers that receive this class through dependency injection. Several
 * parsers fall back to defaults held in AppConfig when handed empty input, so callers can pass raw
 * stored strings straight in.
 */
package com.evdaro.w.installer.logging

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.ActionBar
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evdaro.installer.config.AppConfig
import com.evdaro.installer.logging.Logger
import com.evdaro.installer.logging.BroadcastValidator
import com.evdaro.w.installer.R
import com.evdaro.w.installer.model.api.PsiSocModel
import com.evdaro.w.installer.model.ui.OTTViewModel
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import javax.inject.Inject

class PackageUtils @Inject constructor(
    private val context: Context
) {

    /**
     * The companion helpers never read this Context; it is only handed back to whoever holds the
     * injected instance.
     */
    fun getContext(): Context {
        return context
    }

    companion object {

        /**
         * Formats the current moment in the default locale and time zone using a 24-hour clock. On
         * any exception it logs the stack trace and falls back to an empty string.
         */
        fun getCurrentTimestamp(): String {
            return try {
                // A new SimpleDateFormat is built on every call because instances are not
                // thread-safe and must not be shared across threads.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                sdf.format(Date())
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }

        /**
         * DateFormat.format accepts a boxed Long and treats it as epoch milliseconds, so no Date
         * wrapper is needed here.
         */
        private fun formatTimestamp(timestamp: Long): String {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            return sdf.format(timestamp)
        }

        /**
         * Matching is case-insensitive on a single letter, and any other value, including the
         * empty default, yields one day. For example, "h" gives 3,600,000 and "x" gives
         * 86,400,000.
         */
        fun getUnitMillis(unit: String = ""): Long {
            return when {
                unit.equals("M", ignoreCase = true) -> 60 * 1000L // milliseconds in a minute
                unit.equals("H", ignoreCase = true) -> 60 * 60 * 1000L // milliseconds in an hour
                unit.equals("D", ignoreCase = true) -> 24 * 60 * 60 * 1000L // milliseconds in a day
                else -> 24 * 60 * 60 * 1000L // milliseconds in a day
            }
        }

        fun isInstalledAndEnabled(context: Context, packageName: String): Boolean {
            // The && short-circuits, so isPackageEnabled, which does not catch
            // NameNotFoundException, is only reached once the package is known to exist.
            return isPackageInstalled(context, packageName) && isPackageEnabled(context, packageName)
        }

        fun isPackageInstalled(context: Context, packageName: String): Boolean {
            return try {
                // Flags of 0 are enough because only whether the lookup throws matters.
                context.packageManager.getApplicationInfo(packageName, 0)
                true
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        }

        fun isPackageEnabled(context: Context, packageName: String): Boolean {
            // A missing package makes getApplicationInfo throw NameNotFoundException straight to
            // the caller.
            return context.packageManager.getApplicationInfo(packageName, 0).enabled
        }

        /**
         * Uses a substring test on fully qualified component names, so "Boot" matches
         * "com.x.BootReceiver" and any other receiver containing that text. A null receivers
         * array, meaning none are declared, becomes false.
         */
        @Throws(PackageManager.NameNotFoundException::class)
        fun hasReceiver(context: Context, packageName: String, className: String): Boolean {
            return context.packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS).receivers?.any {
                it.name.contains(className)
            } ?: false
        }

        /**
         * Same substring rule as hasReceiver, applied to declared activities. A null array gives
         * false, and a missing package throws.
         */
        @Throws(PackageManager.NameNotFoundException::class)
        fun hasActivity(context: Context, packageName: String, className: String): Boolean {
            return context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities?.any {
                it.name.contains(className)
            } ?: false
        }

        /**
         * Same substring rule as hasReceiver, applied to declared services.
         */
        @Throws(PackageManager.NameNotFoundException::class)
        fun hasService(context: Context, packageName: String, className: String): Boolean {
            return context.packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES).services?.any {
                it.name.contains(className)
            } ?: false
        }

        /**
         * Compares each widget provider's class name by substring. A null profile argument
         * restricts the query to the calling user.
         */
        fun hasWidgetProvider(context: Context, packageName: String, className: String): Boolean {
            return AppWidgetManager.getInstance(context).getInstalledProvidersForPackage(packageName, null).any {
                it.provider.className.contains(className)
            }
        }

        // Trims the value and strips a leading "package:" marker
        private fun stripPackagePrefix(value: String): String {
            // The value is trimmed both before and after removal, so "  package: com.a " ends up
            // as "com.a". The contains check looks for "package" without the colon, but only
            // "package:" is actually removed.
            var result = value.trim()
            if (result.contains("package")) {
                result = result.replace("package:", "").trim()
            }
            return result
        }

        // note: does not handle non-US numbers!
        fun parseMdn(mdn: String?): String? {
            // Returns 10 bare digits or null. Every rejection path logs its reason first.
            Logger.logDebug("parseMdn()", " MDN unformatted: $mdn")
            if (mdn == null || mdn.isEmpty()) {
                return null
            }

            // if there is anything other than parentheses, hyphens, spaces, plus signs and/or numbers in the incoming string - it was incorrect
            if (Regex("[^()\\-+\\s\\d]").containsMatchIn(mdn)) {
                Logger.logDebug("parseMdn()", " MDN has incorrect characters")
                return null
            }

            // remove all non-digit characters
            var mdnFormatted = mdn.replace(Regex("[^\\d]"),"")
            if (mdnFormatted.isEmpty()) {
                Logger.logDebug("parseMdn()", " MDN had no chars left after removing all non-digits")
                return null
            }

            // wrong length even for an un-formatted 10-digit MDN - or a US 11-digit MDN containing a country prefix
            if (mdnFormatted.length !in 10..11) {
                Logger.logDebug("parseMdn()", " MDN had incorrect length: " + mdnFormatted.length)
                return null
            }

            // An 11-digit value is accepted only with a leading 1, which is then dropped.
            // "15551234567" becomes "5551234567", while "25551234567" returns null.
            if (mdnFormatted.length == 11) {
                if (mdnFormatted[0] == '1') {
                    // 1, remove country prefix
                    mdnFormatted = mdnFormatted.substring(1)
                }
                else {
                    Logger.logDebug("parseMdn()", " MDN was not a US number")
                    return null
                }
            }

            Logger.logDebug("parseMdn()", " MDN formatted: $mdnFormatted")
            return mdnFormatted
        }

        /**
         * An empty string selects the default list from AppConfig; anything else is decoded by
         * Gson using the caller's Type. The final cast requires the runtime list to be an
         * ArrayList, otherwise it throws ClassCastException.
         */
        fun parseStringList(str: String, type:Type): ArrayList<String> {
            val carrierNames: List<String> = if (str.isEmpty()) {
                AppConfig.carrierNames// Return list of supported carriers
            }else{
                Gson().fromJson(str, type)
            }
            return carrierNames as ArrayList<String>
        }


        /**
         * Matches Build.DEVICE, the device codename, exactly and case-sensitively against the
         * supplied names.
         */
        fun isDeviceModelListed(modelNameList: List<String>): Boolean {
            return modelNameList.contains(Build.DEVICE)
        }

        // Android's "device provisioned" setting: set once the setup wizard has finished.
        fun isProvisioned(context: Context): Boolean =
            Settings.Global.getInt(context.contentResolver, Settings.Global.DEVICE_PROVISIONED, 0) != 0

        /**
         * Only ConnectionResult.SUCCESS counts as available. Any other status code, or any
         * exception thrown while checking, leaves the result false, and the exception is logged as
         * an error.
         */
        fun isPlayServicesAvailable(context: Context): Boolean {
            var result = false
            try{
                val status =
                    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                Logger.logInfo(
                    "checkPlayServices",
                    "checkPlayServices(): is available result code = $status"
                )
                if (status == ConnectionResult.SUCCESS) {
                    result = true
                }
            }catch (exception : Exception ) {
                Logger.logError("checkPlayServices", "Play Services missing", exception, true)
            }


            return result
        }

        /**
         * Empty input swaps in a built-in JSON object literal; otherwise the caller's string is
         * parsed. The nullable Type is passed to Gson unchanged, so the caller decides the map's
         * key and value types.
         */
        fun parseStringMap(str: String, type: Type?): Map<String, String> {
            val carrierList : String? = if (str.isEmpty()) {
                Logger.logDebug("RoomDatabase", "Carrier List is Null")
                "{\"6230\":\"BOOSTNEW\",\"000001\":\"SPRINT\",\"000002\":\"BOOST\",\"000003\":\"VIRGIN\",\"000004\":\"SPRPRE\",\"000005\":\"2012071301\",\"000006\":\"823\",\"A00209\":\"2012042701\",\"A00247\":\"2014091901\",\"A00312\":\"2016052001\",\"A00116\":\"849\",\"A00301\":\"11\"}"
            }else{
                str
            }
            return  Gson().fromJson(carrierList,type)
        }



        /**
         * Setting the display options to DISPLAY_SHOW_CUSTOM alone clears the other flags, so the
         * default title and home display are hidden in favour of the inflated R.layout.actionbar
         * view. The background becomes a flat ColorDrawable of the given color.
         */
        fun setupActionBar(supportActionBar: ActionBar, color: Int) {
            supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            supportActionBar.setDisplayShowCustomEnabled(true)
            supportActionBar.setCustomView(R.layout.actionbar)
            supportActionBar.setBackgroundDrawable(
                ColorDrawable(
                    color
                )
            )
            supportActionBar.customView
        }

        private fun isInstallPending(model: OTTViewModel): Boolean {
            return (model.installContentState == 200) || (model.installContentState == 201) || (model.installContentState == 202)
        }

        private fun isSelectionState(model: OTTViewModel): Boolean {
            // Code 300 always counts as a selection state, while 301 counts only when isChecked is
            // true. By contrast, isSelectedState accepts 301 regardless of the check, so an
            // unchecked 301 model is "selected" but not in "selection state".
            return (model.installContentState == 300) || (model.installContentState == 301 && model.isChecked)
        }

        private fun isSelectedState(model: OTTViewModel): Boolean {
            return model.installContentState == 301
        }

        /**
         * Compares title against each localised label string in turn. The first match returns the
         * filename, a space and the paired suffix string, and no match returns the filename alone.
         * If two resources resolve to the same text, the earlier check wins.
         */
        fun buildActionLabel(model: OTTViewModel, title: String, itemView:View): String {

            if (title == itemView.resources.getString(R.string.replaceLabel)) {
                return model.filename.toString() + " " + itemView.resources.getString(
                    R.string.replaceSuffix
                )
            }
            if (title == itemView.resources.getString(R.string.removeLabel)) {
                return model.filename.toString() + " " + itemView.resources.getString(
                    R.string.removeSuffix
                )
            }
            if (title == itemView.resources.getString(R.string.keepLabel)) {
                return model.filename.toString() + " " + itemView.resources.getString(
                    R.string.keepSuffix
                )
            }
            if (title == itemView.resources.getString(R.string.installLabel)) {
                return model.filename.toString() + " " + itemView.resources.getString(R.string.installSuffix)
            }
            if (title == itemView.resources.getString(R.string.moveLabel)) {
                return model.filename.toString() + " " + itemView.resources.getString(
                    R.string.moveSuffix
                )
            }

            if (title == itemView.resources.getString(R.string.remove_Uninstalled)) {
                return model.filename.toString() + " " + itemView.resources.getString(
                    R.string.remove_Uninstalled_suffix
                )
            }

            if (title == itemView.resources.getString(R.string.installed_App)) {
                return model.filename.toString() + " " + itemView.resources.getString(
                    R.string.installed_App_suffix
                )
            }

            if (title == itemView.resources.getString(R.string.unchanged)) {
                return model.filename.toString() + " " + itemView.resources.getString(
                    R.string.unchanged_suffix
                )
            }

            if (title == itemView.resources.getString(R.string.move_to_folder)) {
                return model.filename.toString() + " " + itemView.resources.getString(
                    R.string.move_to_folder_suffix
                )
            }

            if (title == itemView.resources.getString(R.string.error)) {
                return model.filename.toString() + " " + itemView.resources.getString(R.string.error_suffix)
            }
            return model.filename.toString()
        }

        fun isSystemOrStoreApp(context: Context, packageName: String): Boolean {
            // Short-circuits, so the installer lookup runs only for apps without the system flag.
            return isSystemApp(context, packageName) || isInstalledFromPlayStore(context, packageName)
        }

        fun isSystemApp(context: Context, packageName: String): Boolean {
            return try {
                // Kotlin gives the infix `and` higher precedence than `!=`, so this reads as
                // (flags and FLAG_SYSTEM) != 0. A missing package yields false.
                context.packageManager.getApplicationInfo(packageName, 0).flags and
                        ApplicationInfo.FLAG_SYSTEM != 0
            } catch (ex: PackageManager.NameNotFoundException) {
                false
            }
        }

        fun isInstalledFromPlayStore(context: Context, packageName: String): Boolean {
            return try {
                // Returns null when no installer is recorded, for example for sideloaded or
                // preinstalled apps, so the comparison is false. An unknown package throws
                // IllegalArgumentException, which is also mapped to false.
                val installSource = context.packageManager.getInstallerPackageName(packageName)
                "com.android.vending" == installSource
            } catch (ex: PackageManager.NameNotFoundException) {
                false
            } catch (ex: IllegalArgumentException) {
                false
            }
        }
        /**
         * Behaves like parseStringList, but empty input falls back to a different default list
         * from AppConfig.
         */
        fun parseStringListOrDefault(str: String, type:Type): ArrayList<String>{
            val carrierNames: List<String> = if (str.isEmpty()) {
                AppConfig.tmobileCarrierNames// Return list of supported carriers
            }else{
                Gson().fromJson(str, type)
            }
            return carrierNames as ArrayList<String>
        }

        /**
         * Uses the default time zone. For example, 0L formats as "01/01/1970" in UTC but as
         * "12/31/1969" in zones west of UTC.
         */
        fun formatDateShort(date: Long): String {
            return SimpleDateFormat("MM/dd/yyyy").format(
                Date(date)
            ).toString()
        }

        /**
         * The anonymous TypeToken subclass keeps the full generic type at runtime, so Gson knows
         * the element type despite erasure.
         */
        fun serializePsiSocList(list: List<PsiSocModel>): String {
            return Gson().toJson(
                list,
                (object : TypeToken<List<PsiSocModel>>() {}).type
            )
        }

        fun deserializePsiSocList(json: String?): List<PsiSocModel> {
            return Gson().fromJson(
                json,
                object : TypeToken<List<PsiSocModel>>() {}.type
            )
        }

        /**
         * The explicit Map<String, Boolean> type token fixes how Gson writes the map.
         */
        fun serializeBooleanMap(list: Map<String, Boolean>): String {
            return Gson().toJson(
                list,
                (object : TypeToken<Map<String, Boolean>>() {}).type
            )
        }

        /**
         * Null or empty input is replaced by the JSON in AppConfig.modelModificationJson before
         * parsing. Gson builds a mutable map, which is what allows the MutableMap return type.
         */
        fun deserializeBooleanMap(json: String?): MutableMap<String, Boolean> {
            return Gson().fromJson(
                json.takeIf { !it.isNullOrEmpty() } ?: AppConfig.modelModificationJson,
                object : TypeToken<Map<String, Boolean>>() {}.type
            )
        }

        /**
         * An empty map is written as "" rather than "{}". deserializeIntegerMap turns "" or null
         * back into an empty map, so an empty map round-trips.
         */
        fun serializeIntegerMap(list: Map<String, Int>): String {
            return if (list.isEmpty()) ""
            else Gson().toJson(list, object : TypeToken<Map<String, Int>>() {}.type)
        }

        fun deserializeIntegerMap(json: String?): Map<String, Int> {
            return if (json.isNullOrEmpty()) emptyMap()
            else Gson().fromJson(
                json,
                object : TypeToken<Map<String, Int>>() {}.type
            )
        }

        /**
         * Delegates entirely to BroadcastValidator.isCallerPrivileged, passing the context first
         * and the flag second.
         */
        fun isFeatureEnabled(enabledFlag: Int, mContext: Context): Boolean{
            return BroadcastValidator.isCallerPrivileged(mContext, enabledFlag)
        }

        fun saveReportObject(report: Any, filename: String, context: Context) {
            // Intentionally does nothing
        }

        fun saveReportText(report: String, filename: String, context: Context) {
            // Intentionally does nothing
        }
    }
}
