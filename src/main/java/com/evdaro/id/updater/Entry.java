package com.evdaro.id.updater;

import org.json.JSONObject;

/**
 * One entry of the update description: a package and its latest version.
 */
public class Entry {
    public final String packageName;
    public final String versionName;
    public final int versionCode;
    final boolean forced;

    public Entry(JSONObject json) {
        packageName = json.optString("packageName", null);
        versionName = json.optString("versionName", null);
        versionCode = json.optInt("versionCode", 0);
        forced = json.optBoolean("forced", false);
    }
}
