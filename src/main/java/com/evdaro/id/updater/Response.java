package com.evdaro.id.updater;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The update description (latest.json): check intervals in minutes and the entries; or the error
 * that prevented reading it.
 */
public class Response {
    public int ttl;
    public int retryInterval;
    public int maxRetryCount;
    public List<Entry> entries = new ArrayList<Entry>();
    public Exception error;

    /** The entries of installed packages whose installed version is older than the entry's. */
    public List<Entry> getEligibleEntries(PackageManager pm) {
        List<Entry> eligible = new ArrayList<Entry>();
        for (Entry e : entries) {
            try {
                PackageInfo info = pm.getPackageInfo(e.packageName, 0);
                if (info.versionCode < e.versionCode) {
                    eligible.add(e);
                }
            } catch (PackageManager.NameNotFoundException ex) {
                // not installed: nothing to update
            }
        }
        return eligible;
    }

    /** Whether the update must be installed without asking the user. */
    public boolean isForced(Entry e) {
        return e.forced;
    }
}
