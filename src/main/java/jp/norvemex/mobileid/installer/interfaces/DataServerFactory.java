package jp.norvemex.mobileid.installer.interfaces;

import android.content.Context;

import jp.norvemex.mobileid.installer.mts.MtsDataServerManager;

/** Gives the catalog server of this version: one MtsDataServerManager for the application. */
public class DataServerFactory {

    private static DataServerInterface sInstance;

    public static synchronized DataServerInterface getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MtsDataServerManager();
        }
        return sInstance;
    }
}
