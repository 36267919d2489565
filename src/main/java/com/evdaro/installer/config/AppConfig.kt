/*
 * Keeps installer-wide settings in one singleton: compile-time constants, three numbered enums, a
 * few shared code lists and a JSON string. The const vals are inlined at each use, while the lists
 * and the JSON string are ordinary properties created when AppConfig is first touched. Several
 * numbers appear both as named constants and inside the lists.
 */
package com.evdaro.installer.config

object AppConfig {
    /**
     * The lists below reuse these values, and CODE_400 is the only one not in statusCodes.
     */
    const val CODE_200: Int = 200
    const val CODE_201: Int = 201
    const val CODE_202: Int = 202
    const val CODE_203: Int = 203
    const val CODE_300: Int = 300
    const val CODE_301: Int = 301
    const val CODE_401: Int = 401
    const val CODE_402: Int = 402
    const val CODE_400: Int = 400

    /** 3 days */
    const val THREE_DAYS_SECONDS: Long = 3L * 24L * 60L * 60L

    /**
     * These are seconds, like THREE_DAYS_SECONDS, but the *_MILLIS constants below are
     * milliseconds, so convert before mixing the two.
     */
    const val ONE_MINUTE_SECONDS: Long = 60L
    const val RETRY_COUNT_2: Int = 2
    const val TWENTY_SECONDS: Long = 20L
    const val MODEL_MODIFICATION_LIST_KEY: String = "modelModificationList"
    const val CARRIER_LIST_KEY: String = "carrierList"
    /**
     * This one is a String, unlike the Int codes, so comparing it with an Int does not compile.
     */
    const val CODE_4002: String = "4002"
    const val ACTION_SW_START: String = "com.evdaro.intent.action.SW_START"
    /**
     * The android.* actions are standard platform broadcasts. The com.evdaro ones, and the bare
     * ACTION_ACTIVITY_SHOWLIST, only match intents sent with exactly that text.
     */
    const val ACTION_BOOT_COMPLETED: String = "android.intent.action.BOOT_COMPLETED"
    const val ACTION_PACKAGE_FIRST_LAUNCH: String =
        "com.evdaro.w.installer.receiver.ACTION_PACKAGE_FIRST_LAUNCH"
    const val ACTION_MY_PACKAGE_REPLACED: String = "android.intent.action.MY_PACKAGE_REPLACED"

    const val ACTION_SECRET_CODE: String = "android.provider.Telephony.SECRET_CODE"
    const val ACTION_PACKAGE_FULLY_REMOVED: String = "android.intent.action.PACKAGE_FULLY_REMOVED"
    const val ACTION_SIM_STATE_CHANGED: String = "android.intent.action.SIM_STATE_CHANGED"
    const val ACTION_OTT_TRANSITION: String = "com.evdaro.intent.action.OTT_TRANSITION"
    const val ACTION_LAUNCH_REMOVE_APPS: String =
        "com.evdaro.w.installer.action.LAUNCH_REMOVE_APPS"
    const val ACTION_ACTIVITY_SHOWLIST: String = "ACTION_ACTIVITY_SHOWLIST"
    const val LOG_TAG: String = "MCM"
    const val PLAY_STORE_PACKAGE: String = "com.android.vending"
    const val SPRINT_TW_PACKAGE: String = "com.evdaro.ms.tw"

    const val ACTION_LAUNCH_TRANSITION_RESULT: String =
        "com.evdaro.ms.tw.action.LAUNCH_TRANSITION_RESULT"

    const val KEY_TRANSITION_COMPLETE: String = "twz_is_transition_complete"
    const val LOG_TAG_ALT: String = "MCM"
    const val CODE_626234: String = "626234"
    const val EXCEPTION_LOG_TAG: String = "MCM-Exception"
    /**
     * This is a SimpleDateFormat pattern with HH as the 24-hour clock, so 1:05:09 PM prints as
     * 13:05:09.
     */
    const val DATE_FORMAT_PATTERN: String = "yyyy-MM-dd HH:mm:ss"
    const val CODE_199500: Int = 199500

    const val CODE_199501: Int = 199501

    const val CODE_199502: Int = 199502

    const val CODE_199503: Int = 199503

    /**
     * 2 × 60 × 1000 = 120000 ms.
     */
    const val TWO_MINUTES_MILLIS: Long = 2L * 60L * 1000L
    const val CODE_199504: Int = 199504
    const val CODE_199505: Int = 199505
    const val CODE_199506: Int = 199506
    /**
     * SEVEN_DAYS, FIVE_DAYS and TEN are bare counts, and no unit is applied to them here.
     */
    const val TEN_SECONDS: Long = 10L
    const val SEVEN_DAYS: Long = 7L
    const val TEN: Int = 10
    /**
     * 24 × ONE_HOUR_MILLIS.
     */
    const val ONE_DAY_MILLIS: Long = 86400000L

    /** One hour in milliseconds. */
    const val ONE_HOUR_MILLIS: Long = 3600000L

    /** One minute in milliseconds. */
    const val ONE_MINUTE_MILLIS: Long = 60000L

    const val FIVE_DAYS: Long = 5L
    const val UNIT_MONTHS: String = "M"
    const val UNIT_HOURS: String = "H"
    const val UNIT_DAYS: String = "D"
    const val TYPE_0: Int = 0
    const val TYPE_1: Int = 1
    const val TYPE_2: Int = 2
    const val TYPE_3: Int = 3
    /**
     * This is the same text as the platform MediaStore DATA column, which holds a file path.
     */
    const val DATA_COLUMN_NAME: String = "_data"

    /**
     * Each value equals the entry's declaration index from 0 to 4, so value and ordinal agree only
     * while the order stays as it is.
     */
    enum class InstallScope(val value: Int) {
        INSTALL_IN_OOBI(0),
        INSTALL_IN_NON_OOBI(1),
        INSTALL_IN_ALL(2),
        UNINSTALL(3),
        UNINSTALL_IN_ALL(4);
    }

    /**
     * The values are Longs from 0 to 7 in declaration order, so for example 4L matches
     * INSTALLATION through value.
     */
    enum class ProcessStage(val value: Long) {
        NONE(0L),
        AUTHENTICATION(1L),
        REGISTER(2L),
        DOWNLOADING(3L),
        INSTALLATION(4L),
        REPORTING(5L),
        APP_USAGE(6L),
        OTT(7L);
    }

    /**
     * The values are Longs from 0 to 5, so for example 3L is USER_RESPONSE.
     */
    enum class WizardStep(val value: Long) {
        WELCOME(0L),
        MANDATORY_REMOVE(1L),
        OPTIONAL_REMOVE(2L),
        USER_RESPONSE(3L),
        CONFIRMATION_SCREEN(4L),
        OPTIONAL_ADD(5L);
    }

    /**
     * These are mutable ArrayLists in a singleton, so any add or remove is seen across the whole
     * process. supportedCodes and installCodes are both subsets of statusCodes.
     */
    val statusCodes: ArrayList<Int> = arrayListOf(200, 201, 202, 203, 300, 301, 401, 402)
    val supportedCodes: ArrayList<Int> = arrayListOf(200, 301, 402)
    val installCodes: ArrayList<Int> = arrayListOf(200, 201)
    val carrierNames: ArrayList<String> = arrayListOf("cv7as")
    /**
     * These use the same spellings as CARRIER_TMOBILE and CARRIER_NEW_ASSURANCE in MobileIdUrls,
     * including the lowercase entry.
     */
    val tmobileCarrierNames: ArrayList<String> = arrayListOf("TMOBILE", "newassurance")

    /**
     * This is a JSON array of 15 app entries, each with packageName, isMandatory (false in all of
     * them) and isSocPsiCheckEnabled. Entries with the flag true carry psiID lists, and one of
     * them also has socID. Entries with the flag false carry socID, except one that has
     * processCode 406 instead. The private setter means only code inside AppConfig can replace the
     * string.
     */
    var modelModificationJson: String = """[{"isMandatory":false,"isSocPsiCheckEnabled":true,"packageName":"com.familyandco.framilywall","psiID":["PCS679088","PCS679089"]},{"isMandatory":false,"isSocPsiCheckEnabled":true,"packageName":"com.trespixels.flixlatino","psiID":["PCS679290","PCS679291"]},{"isMandatory":false,"isSocPsiCheckEnabled":false,"packageName":"com.hulu.plus","socID":["C1HULUTI","HULULIVE1","HULULIVE2","HULULVNC1","HULULVNC2","HULUVOD","HULUVOD01","HULUVOD02","HULUVONC1","HULUVONC2"]},{"isMandatory":false,"isSocPsiCheckEnabled":false,"packageName":"com.lookout","socID":["PDSLKOSAV","PDSLKOSPP","PDSLKOTP0","PDSLKOTPB","PDSLKOTPI","PDSLKOTPM","PDSLKOTPP","PDSLKOTPR","PDSLKOTPT","PDSLKOTRI","PDSLKOTRY"]},{"isMandatory":false,"isSocPsiCheckEnabled":false,"packageName":"com.sprint.care","processCode":406},{"isMandatory":false,"isSocPsiCheckEnabled":true,"packageName":"com.lionsgate.pantaya","psiID":["PCS679265","PCS679264"]},{"isMandatory":false,"isSocPsiCheckEnabled":true,"packageName":"com.bydeluxe.d3.android.program.starz","psiID":["PCS679256","PCS679257"]},{"isMandatory":false,"isSocPsiCheckEnabled":false,"packageName":"com.sprint.safefound","socID":["LASF30RTL","LASF30TRY","LASFPREM1","LASFRTL","STKRBNDL","STKREMP","STKRRECTI"]},{"isMandatory":false,"isSocPsiCheckEnabled":false,"packageName":"com.asurion.home.sprint","socID":["AAPP","ACS","ACSPREM","ESRPNYHGH","ESRPNYLOW","ESRPNYREM","TEP","TEP4","TEP5","TEP6","TEPGSA","TEPMAX","TEPPLUS","TEPPREM"]},{"isMandatory":false,"isSocPsiCheckEnabled":false,"packageName":"com.sprint.drive","socID":["PDSL1100T","PDSL1101T","PDSSDFRC2","PDSSDFTRY","SDRVBASE","SDRVEMPL","SDRVWFUTI","SDRVWIFI","SDRVWIFIU"]},{"isMandatory":false,"isSocPsiCheckEnabled":true,"packageName":"com.mobolize.sprint.securewifi","psiID":["PCS679167","PCS679168","PCS679234"],"socID":["SECURWIFI","SECWIF189","SECWIFIBR","SECWIFIEP","SECWIFIIP","SECWIFIMS","SECWIFISP","SECWIFIUP"]},{"isMandatory":false,"isSocPsiCheckEnabled":true,"packageName":"com.hyperlync.Sprint.Backup","psiID":["PCS679209","PCS679210","PCS679211","PCS679212","PCS679213","PCS679219","PCS679221","PCS679222","PCS679223"]},{"isMandatory":false,"isSocPsiCheckEnabled":false,"packageName":"com.tmobile.services.nameid","socID":["TNSCAMTRL","TNIDPREM"]},{"isMandatory":false,"isSocPsiCheckEnabled":false,"packageName":"com.tmobile.tuesdays","socID":["TMOTUESDY"]},{"isMandatory":false,"isSocPsiCheckEnabled":false,"packageName":"com.aspiro.tidal","socID":["PDSTIDFRE","PDSTIDHFI","PDSTIDPRM","PDSTIDTAA","PDSTIDTAI","PDSTIDTRA","PDSTIDTRI","PDSTIDTRL"]}]"""
        private set
}
