/*
 * Static helpers for persisted state. Two boolean flags live in the app's default shared
 * preferences, reached through Util.getApplication(), and read false until they are set. The map
 * of partially downloaded files is serialized by SerializeUtil into its own preferences file
 * opened with MODE_MULTI_PROCESS. Writes use commit, which saves synchronously, and its result is
 * ignored.
 */
package com.evdaro.w.installer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class Preferences {
    public static final String PREFERENCE_FILE_NAME_PARTIAL_DOWNLOAD = "PARTIAL_DOWNLOAD";
    public static final String PREF_DEFAULT_PACK_INSTALLED = "PREF_DEFAULT_PACK_INSTALLED";
    public static final String PREF_VIRTUAL_PACK_INITED = "PREF_VIRTUAL_PACK_INITED";
    public static final String PREF_PARTIAL_DOWNLOAD_MAP = "partialDownloadMap";
    public static boolean wasDefaultPackInstalled(){
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean(PREF_DEFAULT_PACK_INSTALLED, false);
    }
    public static void setDefaultPackInstalled(boolean value){
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putBoolean(PREF_DEFAULT_PACK_INSTALLED, value).commit();
    }
    public static boolean isVirtualPackInited(){
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean(PREF_VIRTUAL_PACK_INITED, false);
    }
    public static void setVirtualPackInited(boolean value){
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putBoolean(PREF_VIRTUAL_PACK_INITED, value).commit();
    }
    @SuppressWarnings("unchecked")
    public static HashMap<String,DownloadingFile> getpartialDownloadMap(Context context){
        SharedPreferences mPrefs = context.getSharedPreferences(PREFERENCE_FILE_NAME_PARTIAL_DOWNLOAD,
                Context.MODE_MULTI_PROCESS);
        return (HashMap<String, DownloadingFile>) SerializeUtil.getSerializePref(PREF_PARTIAL_DOWNLOAD_MAP, mPrefs);
    }
    /**
     * Writes to the same file and key that getpartialDownloadMap reads.
     */
    public static void setpartialDownloadMap(Context context, HashMap<String,DownloadingFile> partialDownloadMap){
        SharedPreferences mPrefs = context.getSharedPreferences(PREFERENCE_FILE_NAME_PARTIAL_DOWNLOAD,
                Context.MODE_MULTI_PROCESS);
        SerializeUtil.saveObjectToPref(partialDownloadMap, PREF_PARTIAL_DOWNLOAD_MAP, mPrefs);        
    }
}
