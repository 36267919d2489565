// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config is not served), with only
// the members the program calls. It serves the defaults given by setDefaultsAsync (an XML
// <defaultsMap> resource, R.xml.remote_config_defaults) and, over them, the Java system property
// "firebase.remoteconfig.<key>" when one is set (a setting, or a test). There is no server: a fetch
// succeeds at once and activates those values.
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> defaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            // the real library keeps the application context from its start-up provider
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            XmlResourceParser xml = app.getResources().getXml(resourceId);
            String key = null, tag = null;
            for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e == XmlPullParser.START_TAG) tag = xml.getName();
                else if (e == XmlPullParser.TEXT && "key".equals(tag)) key = xml.getText();
                else if (e == XmlPullParser.TEXT && "value".equals(tag)) defaults.put(key, xml.getText());
                else if (e == XmlPullParser.END_TAG) tag = null;
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(true);
    }

    public String getString(String key) {
        String value = System.getProperty("firebase.remoteconfig." + key, defaults.get(key));
        return value == null ? "" : value.trim();
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        return value.equals("true") || value.equals("1");
    }
}
