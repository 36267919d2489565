package jp.norvemex.mobileid.http.tasks.c;

import android.content.Context;

/** Store of the context ID that device registration returns. */
public class ContextIdStore {

    private static final String PREFS = "mts_context";
    private static final String KEY_CONTEXT_ID = "contextId";

    /** The stored context ID, or null before registration. */
    public static String get(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CONTEXT_ID, null);
    }

    public static void set(Context context, String contextId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_CONTEXT_ID, contextId).commit();
    }

    /** Forgets the context ID, so the next request registers the device again. */
    public static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_CONTEXT_ID).commit();
    }
}
