/*
 * Holds the custom permission name strings as constants, grouped under a nested permission class
 * in the same shape as Android's generated manifest permission constants, so code can refer to
 * them by field instead of repeating the literal strings.
 */
package jp.norvemex.mobileid.installer;

public final class Manifest {

    public static final class permission {
        public static final String ACCESS_BHS_RESOURCES = "com.evdaro.id.permission.ACCESS_BHS_RESOURCES";
        public static final String CHANGE_SETTINGS = "com.evdaro.id.enterprise.permission.CHANGE_SETTINGS";
        public static final String CONTENT_PROVIDER = "com.evdaro.permission.CONTENT_PROVIDER";
        public static final String FORCE_STOP_APPLICATIONS = "com.evdaro.permission.FORCE_STOP_APPLICATIONS";
        public static final String PACK_ACTIVITY = "com.evdaro.id.permission.PACK_ACTIVITY";
        public static final String SET_PREFERRED_APPLICATIONS = "com.evdaro.permission.SET_PREFERRED_APPLICATIONS";
        public static final String START_TEST_RECEIVER = "com.evdaro.mobileid.permission.START_TEST_RECEIVER";
    }
}
