package jp.norvemex.mobileid.installer.pack.model;

import android.content.ComponentName;

import java.util.ArrayList;

/** A preferred activity of a pack with its intent filters (as PackInstaller.PreferredActivityMeta). */
public class PreferredActivityMeta {
    public String packId;
    public ComponentName activity;
    public boolean isStart;
    public ArrayList<PreferredIntentFilter> intentFilters;
}
