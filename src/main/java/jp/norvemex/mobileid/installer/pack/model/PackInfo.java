/*
 * Model of an installed pack as stored in the packs table. Public fields hold the pack metadata,
 * contact details, icon bytes and download progress, while private flags sit behind accessors. Two
 * static helpers work against stored data: loadPackSwitcherIcon reads one pack's switcher icon
 * blob through the content resolver. determineState compares an offered pack with the installed
 * copy loaded by PackCPHelper and picks the install state to report.
 */
package jp.norvemex.mobileid.installer.pack.model;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.Serializable;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper;

/**
 * インストール済みパックをモデル化したクラス。
 */
public class PackInfo implements Serializable {

    private static Logger log = Logger.getLogger(PackInfo.class);

    /** Pack情報を格納するDBテーブル「packs」のプライマリID */
    private int _id;
    public String id;
    public String name;
    public String version;
    public int versionCode;
    public String description;
    public String srcUrl;
    public long activationTime;
    public String detailsIntent;
    public String installIntent;
    public boolean notReady;

    public String psiId;
    public String namespacePrefix;

    public String contactEmail;
    public String contactUrl;
    public String contactPhone;
    public String author;

    public boolean newInstall;
    public byte[] extras;

    public byte[] iconBytes = null;
    public byte[] switcherIconBytes = null;

    private boolean defaultPack;
    private boolean locked;
    public int oemIconResource;

    private String oemLauncherPkg;
    private String oemLauncherClass;

    /**
     * Defaults to SWITCHABLE until another type is assigned.
     */
    public ServicePack.PackType packType = ServicePack.PackType.SWITCHABLE;

    /** ** MTS ** */
    // Download Percentage (%)
    public int downloadPercent;

    /**
     * By default every content item counts as available and no update as pending, until the
     * setters change these flags.
     */
    private boolean allContentAvailable = true;
    private boolean updateAvailable = false;

    @Override
    public String toString() {
        // Prints only the identity fields, for example PackInfo:id[p1] name[Demo] version[1.0]
        // versionCode[3].
        return "PackInfo:" + "id[" + id + "] name[" + name + "] version[" + version + "] versionCode[" + versionCode + "]";
    }

    public static byte[] loadPackSwitcherIcon(Context context, long packId) {
        byte[] iconBinary = null;

        // The pack id is appended to the packs URI as a row id, so only that row is queried, and
        // the projection asks for the swIcon column alone.
        Uri uri = ContentUris.withAppendedId(ContentProvider.URI_PACKS, packId);
        Cursor cursor = null;
        try {
            String[] ret = {
                "swIcon"
            };
            cursor = context.getContentResolver().query(uri,
                    ret, null, null,
                    "name");

            // Returns null when no row matches; otherwise returns the first row's swIcon blob.
            if (cursor.moveToFirst()) {
                int swIconI = cursor.getColumnIndex("swIcon");
                iconBinary = cursor.getBlob(swIconI);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return iconBinary;
    }

    public static ReportStatusHelper.State determineState(Context context, ServicePackMts pack) {
        log.d("PackInfo determineState");
        // Looks up the installed pack by the offered pack's id; null means no pack with that id is
        // installed.
        PackInfo installedPackInfo = PackCPHelper.loadPackDetails(context, pack.getId());
        ReportStatusHelper.State state;
        if (installedPackInfo != null) {
            // Versions are compared as exact strings: installed "1.2" against offered "1.2" gives
            // REINSTALL, "1.2" against "1.20" gives UPDATE, and so does an older offered version.
            if (installedPackInfo.version.equals(pack.getVersion())) {
                state = ReportStatusHelper.State.REINSTALL;
            } else {
                state = ReportStatusHelper.State.UPDATE;
            }
        } else {
            state = ReportStatusHelper.State.INITIAL_INSTALL;
        }
        log.d("PackInfo determineState newState = " + state);
        return state;
    }

    @SuppressWarnings("unused")
    public void setOemLauncher(ComponentName component) {
        // The launcher is kept as two strings, and passing null clears both.
        if (component == null) {
            oemLauncherPkg = null;
            oemLauncherClass = null;
        } else {
            oemLauncherPkg = component.getPackageName();
            oemLauncherClass = component.getClassName();
        }
    }

    @SuppressWarnings("unused")
    public ComponentName getOemLauncher() {
        // Returns null unless both the package part and the class part are set.
        if (oemLauncherPkg == null || oemLauncherClass == null) {
            return null;
        } else {
            return new ComponentName(oemLauncherPkg, oemLauncherClass);
        }
    }

    public boolean isDefaultPack() {
        return defaultPack;
    }

    public void setDefaultPack(boolean defaultPack) {
        this.defaultPack = defaultPack;
    }

    public boolean isLocked() {
        return locked;
    }

    @SuppressWarnings("unused")
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getDatabaseId() {
        return _id;
    }

    @SuppressWarnings("unused")
    public void setDatabaseId(int _id) {
        this._id = _id;
    }

    @SuppressWarnings("unused")
    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void setAllContentAvailable(boolean available){
        allContentAvailable = available;
    }

    public boolean isAllContentAvailable(){
        return allContentAvailable;
    }

}
