/*
 * Installs the parts of a service pack onto the device and records each one in the installer's own
 * content provider. Separate entry points handle each kind of part. APKs are checked by
 * isNeedInstall and then written through a PackageInstaller session. Wallpapers and thumbnails are
 * copied into files/wallpapers, and ringtones go into MediaStore. A home-screen layout is merged
 * with the launcher's current hotseat, and bookmarks and preferred activities are parsed from XML.
 * Every installed item becomes a provider row keyed by packId, itemType and MTS_contentID; older
 * rows for the same content are refreshed and then deleted first, so reinstalling replaces rather
 * than duplicates. The APK session steps share the static session fields and must run in the order
 * installPackage chains them.
 */
package jp.norvemex.mobileid.installer.util;

import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.LayoutManager;
import jp.norvemex.mobileid.installer.LayoutManager.Bookmark;
import jp.norvemex.mobileid.installer.LayoutManager.Layout;
import jp.norvemex.mobileid.installer.LayoutManager.RingtoneMeta;
import jp.norvemex.mobileid.installer.PackSwitcherLoader;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.WInstallerApp;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.mts.MtsPackInstallerService;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.PreferredActivityMeta;
import jp.norvemex.mobileid.installer.pack.model.PreferredIntentFilter;
import jp.norvemex.mobileid.installer.pack.model.RingtoneSetting;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePack.PackType;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.receiver.SetupWizardListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InstallerUtil {
    private static final Logger log = Logger.getLogger(InstallerUtil.class);
    /**
     * Action of the service intents that reach MtsPackInstallerService. It is used both for the
     * platform's session result, via the pending intent built in commit, and for failures reported
     * directly by installError.
     */
    private static final String ACTION_CALL_FROM_INTENT_SENDER = "com.evdaro.w.installer.action.CALL_FROM_INTENT_SENDER";
    /**
     * Extra names of the status broadcasts. The broadcast methods below put the same literal
     * strings rather than these constants, so the values must stay in step.
     */
    public static final String EXTRA_STATUS_MESSAGE = "com.evdaro.w.installer.EXTRA_STATUS";
    public static final String EXTRA_STATUS_PERCENT = "com.evdaro.w.installer.EXTRA_STATUS_PERCENT";
    public static final String EXTRA_WALLPAPER_URI = "com.evdaro.w.installer.EXTRA_WALLPAPER_URI";
    public static final String EXTRA_RINGTONE_URI = "com.evdaro.w.installer.EXTRA_RINGTONE_URI";
    public static final String EXTRA_NOTIFICATION_URI = "com.evdaro.w.installer.EXTRA_NOTIFICATION_URI";
    public static final String EXTRA_ALARM_URI = "com.evdaro.w.installer.EXTRA_ALARM_URI";
    public static final String EXTRA_VERSION = "com.evdaro.w.installer.EXTRA_VERSION";
    /**
     * Bookmark provider URIs. parseAndAddBookMarks queries the stock browser one only below API 24
     * and the second Chrome one on every release.
     */
    public static final String BROWSER_BOOKMARK_URI = "content://browser/bookmarks";
    public static final String CHROME_BOOKMARK_URI = "content://com.android.chrome.ChromeBrowserProvider/bookmarks";
    public static final String CHROME_2_BOOKMARK_URI = "content://com.android.chrome.browser/bookmarks";
    /**
     * Id of the PackageInstaller session being built. It is reset to 0 by
     * checkAndAbandonOldSessions and then set by createSession.
     */
    private static int mSessionId = 0;
    /**
     * Session opened by openSession, written by writeApk and committed by commit. installPackage
     * abandons it unless the commit went through, then closes it. Being static, it is shared by
     * every call, so APK installs must not overlap.
     */
    private static PackageInstaller.Session mSession = null;

    /**
     * Snapshots the current home screen before a new pack changes it. With no active pack, only
     * the home screen config is saved, under the key HOME. Otherwise home screen, wallpaper and
     * ringtones are all saved under the active pack's id. Runtime errors are logged and swallowed,
     * so the caller continues even if the snapshot fails.
     */
    public static void saveCurrentLayout(Context c) {
        try {
            PackInfo info = DownloadCPHelper.getActivePackInfo(c);
            if (info == null) {
                PackSwitcherLoader.saveHomeScreenConfig(c, "HOME");
            } else {
                PackSwitcherLoader.saveHomeScreenConfig(c, info.id);
                PackSwitcherLoader.saveCurrentWallpaper(c, info.id);
                PackSwitcherLoader.saveCurrentRingTones(c, info.id);
            }
            log.d("saveCurrentLayout() done");
        } catch (RuntimeException e) {
            log.w("saveCurrentLayout() PackSwitcherLoader error", e);
        }
    }

    /**
     * Decides whether an APK component must be installed. It returns false for a missing file, for
     * an unparsable archive (also setting PACK_INSTALL_APK), for an installed .vpl package, or for
     * an installed package whose versionCode is not lower than the archive's. It broadcasts an
     * installing status with the app label and, when skipping, an install-skip status. It throws
     * NameNotFoundException if the installed package cannot be looked up.
     */
    public static boolean isNeedInstall(PackMts.Content component, ServicePack pack, int installProgress, Context context) throws PackageManager.NameNotFoundException {
        String filePath = component.getStoredPath();
        if (log.isVerboseLoggable()) {
            log.v("isNeedInstall(): filePath = " + filePath);
        }
        log.d("isNeedInstall(): filePath = " + filePath);
        // A null or absent stored path is a silent skip: no reason code is set, unlike the parse
        // failure below.
        if (filePath == null || !new File(filePath).exists()) {
            return false;
        }
        boolean install;
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            log.w("isNeedInstall(): PackageManager unable to parse APK file: " + filePath);
            component.setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_APK);
            return false;
        }
        // The label of an archive that is not installed is loaded from its resources, so sourceDir
        // and publicSourceDir must point at the file before getApplicationLabel is called.
        packageInfo.applicationInfo.sourceDir = filePath;
        packageInfo.applicationInfo.publicSourceDir = filePath;
        String appLabel = " <b>'" + pm.getApplicationLabel(packageInfo.applicationInfo) + "'</b>";
        // The label is wrapped in bold HTML and then flattened to plain text by Html.fromHtml, so
        // receivers get the text without tags.
        broadcastUpdateStatus(Html.fromHtml(String.format(context.getString(R.string.installing_others), appLabel)).toString(), installProgress, context);
        String newPackageName = packageInfo.packageName;
        // A .vpl suffix is stripped before the installed check; for example, a.b.c.vpl is looked
        // up as a.b.c. The version lookup below still uses the full name.
        if (newPackageName.endsWith(".vpl")) {
            newPackageName = newPackageName.substring(0, newPackageName.lastIndexOf("."));
        }
        boolean installed = Util.hasInstall(newPackageName, context);
        log.i("isNeedInstall(): newPackageName: " + newPackageName + "; installed = " + installed);
        if (!installed) {
            log.i("isNeedInstall(): not yet installed: " + packageInfo.packageName);
            return true;
        } else if (packageInfo.packageName.endsWith(".vpl")) {
            broadcastUpdateStatus(Html.fromHtml(context.getString(R.string.install_skip) + " <b>" + pm.getApplicationLabel(packageInfo.applicationInfo) + "</b>").toString(), installProgress, context);
            return false;
        } else {
            // For an installed package without the .vpl suffix, only a strictly higher archive
            // versionCode triggers an install. For example, installed 12 with archive 13 returns
            // true, while archive 12 or 11 returns false.
            PackageInfo installedPackageInfo = pm.getPackageInfo(packageInfo.packageName, PackageManager.GET_ACTIVITIES);
            log.i("isNeedInstall(): Package: " + packageInfo.packageName + ", NEW_versionCode: " + packageInfo.versionCode + "; INSTALLED_versionCode: " + installedPackageInfo.versionCode);
            if (installedPackageInfo.versionCode < packageInfo.versionCode) {
                install = true;
                // When the update targets this installer's own package, the setup wizard listener
                // is also told that an update is under way before true is returned.
                if (!packageInfo.packageName.equals(context.getApplicationInfo().packageName)) {
                    return install;
                }
                SetupWizardListener.broadcastIdUpdating();
                return install;
            }
            broadcastUpdateStatus(Html.fromHtml(context.getString(R.string.install_skip) + " <b>" + pm.getApplicationLabel(packageInfo.applicationInfo) + "</b>").toString(), installProgress, context);
            return false;
        }
    }

    /**
     * Starts installing an APK component. The outcome is not returned here; it arrives later at
     * MtsPackInstallerService through the session commit in installPackage, or through
     * installError when a session step fails.
     */
    public static void installApp(PackMts.Content component, ServicePackMts pack, IPackageInstallObserver observer, Context mContext) {
        if (log.isDebugLoggable()) {
            log.d("installApp(): ");
        }
        // For the default pack, when it is not flagged as the same version, the setup wizard is
        // told installing has begun at 0 percent. installWallpaper and installRingtone repeat the
        // same check with their own progress values.
        if (pack.isDefaultPack() && !Preferences.isDefaultPackSameVersion()) {
            SetupWizardListener.braodcastInstalling(0);
        }
        PackageManager packageManager = mContext.getPackageManager();
        log.d("installApp(): content.getStoredPath(): " + Uri.parse(component.getStoredPath()));
        Uri packageUri = Uri.parse("file://" + component.getStoredPath());
        // The setReadable result is only logged; a false result does not stop the install.
        boolean isReadable = new File(component.getStoredPath()).setReadable(true);
        if (log.isDebugLoggable()) {
            log.d("installApp(): setReadable: " + isReadable);
        }
        installPackage(packageManager, packageUri, component.getStoredPath());
    }

    /**
     * Registers a wallpaper or thumbnail component. An already-installed component is registered
     * at its stored path; otherwise extractWallpaper copies the file first. Thumbnails become item
     * type 3 and wallpapers item type 2. A component of any other type is copied but never
     * registered, and a failed copy sets PACK_INSTALL_WALLPAPER and returns.
     */
    public static void installWallpaper(PackMts.Content component, int installProgress, ServicePack pack, Context context) {
        broadcastUpdateStatus(context.getString(R.string.installing_wallpapers), installProgress, context);
        if (pack.isDefaultPack() && !Preferences.isDefaultPackSameVersion()) {
            SetupWizardListener.braodcastInstalling(installProgress);
        }
        String path = null;
        if (component.getIsInstalled()) {
            path = component.getStoredPath();
            // The title is the last segment of the stored path, for example bg.jpg for
            // /data/x/bg.jpg.
            String title = Uri.parse(path).getLastPathSegment();
            if (component.getType().equalsIgnoreCase("thumb")) {
                registerFile(3, path, pack, title, context, component);
            } else if (component.getType().equalsIgnoreCase("wallpaper")) {
                registerFile(2, path, pack, title, context, component);
            }
        } else {
            // The pack's namespace prefix is passed as the file name prefix so that copies from
            // different packs do not share a name.
            path = extractWallpaper(pack.getId(), pack.getNamespacePrefix(), component, context);
            if (path == null) {
                component.setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_WALLPAPER);
                return;
            }
            String title2 = Uri.parse(path).getLastPathSegment();
            if (component.getType().equalsIgnoreCase("thumb")) {
                registerFile(3, path, pack, title2, context, component);
            } else if (component.getType().equalsIgnoreCase("wallpaper")) {
                registerFile(2, path, pack, title2, context, component);
            }
        }
    }

    /**
     * Copies a .jpg, .jpeg or .png component into files/wallpapers, or into
     * files/wallpapers/thumbs for thumbnails. The extension check ignores case. The copy is named
     * from the prefix, an underscore and the stored file's last path segment. Returns the
     * destination path, or null for any other extension, a directory that cannot be created, or an
     * I/O error.
     */
    private static String extractWallpaper(String packId, String defaultSwitcherId, PackMts.Content component, Context context) {
        String fileName = component.getFileName();
        // The extension comes from the component's file name, not the stored path. For example,
        // IMAGE.PNG passes, while image.gif returns null before any directory is touched.
        if (!fileName.toLowerCase().endsWith(".jpg") && !fileName.toLowerCase().endsWith(".png") && !fileName.toLowerCase().endsWith(".jpeg")) {
            return null;
        }
        log.i("extractWallpaper(): Extracting wallpaper: " + fileName);
        File baseDirectory = new File(context.getFilesDir(), "wallpapers");
        if (!baseDirectory.exists() && !baseDirectory.mkdir()) {
            log.w("extractWallpaper(): Error creating directory: " + baseDirectory);
            return null;
        }
        // The thumbs directory is created even for full wallpapers, so a failure to create it also
        // rejects a wallpaper.
        File thumbnailDir = new File(baseDirectory, "thumbs");
        if (!thumbnailDir.exists() && !thumbnailDir.mkdir()) {
            log.w("extractWallpaper(): Error creating thumb directory: " + thumbnailDir);
            return null;
        }
        // Anything that is not a thumbnail goes directly into the wallpapers directory.
        if (!component.getType().equalsIgnoreCase("thumb")) {
            thumbnailDir = baseDirectory;
        }
        // For example, prefix ns with stored path /x/y/bg.jpg gives ns_bg.jpg, so another pack
        // with another prefix writes a different file.
        String uniFileName = defaultSwitcherId + "_" + Uri.parse(component.getStoredPath()).getLastPathSegment();
        if (log.isDebugLoggable()) {
            log.d("extractWallpaper(): Extracting wallpaper targetFileName: " + uniFileName);
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Copies in 32 KB chunks. The bytes are copied exactly as stored; nothing is unzipped
            // despite the names.
            byte[] zippedBuffer = new byte[32768];
            File zippedFile = new File(component.getStoredPath());
            File unzippedFile = new File(thumbnailDir, uniFileName);
            inputStream = new BufferedInputStream(new FileInputStream(zippedFile));
            outputStream = new BufferedOutputStream(new FileOutputStream(unzippedFile));
            while (true) {
                int bytesRead = inputStream.read(zippedBuffer);
                if (-1 == bytesRead) {
                    break;
                }
                outputStream.write(zippedBuffer, 0, bytesRead);
            }
            outputStream.flush();
            if (log.isDebugLoggable()) {
                log.d("extractWallpaper(): Success; returning = " + thumbnailDir + File.separator + uniFileName);
            }
            return thumbnailDir + File.separator + uniFileName;
        } catch (IOException e) {
            log.w("extractWallpaper(): Error extracting wallpaper " + fileName + " - Exception: " + e.getMessage());
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Builds a RingtoneMeta from the component's attributes and hands it to the private
     * installRingtone, returning that method's setting. Either a missing file path or a null
     * result from the second step sets PACK_INSTALL_RINGTONE and yields null.
     */
    public static RingtoneSetting installRingtone(PackMts.Content component, int installProgress, ServicePack pack, Context context) {
        log.d("installRingtone() ");
        broadcastUpdateStatus(context.getString(R.string.installing_ringtones), installProgress, context);
        if (pack.isDefaultPack() && !Preferences.isDefaultPackSameVersion()) {
            SetupWizardListener.braodcastInstalling(installProgress);
        }
        String path2;
        // From API 24 on, and for components already marked installed, the stored file is used
        // where it is. Only older releases copy it into app storage first.
        if (component.getIsInstalled() || Build.VERSION.SDK_INT >= 24) {
            path2 = component.getStoredPath();
        } else {
            path2 = extractRingtone(pack.getId(), pack.getNamespacePrefix(), component, context);
        }
        RingtoneMeta meta = new RingtoneMeta();
        if (path2 == null) {
            component.setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_RINGTONE);
            return null;
        }
        meta.setPath(path2);
        meta.setTitle(component.getFileName());
        meta.setMimeType(component.getAttributeValue("mimeType"));
        // Each flag is true only for the literal text true, in any case; anything else, including
        // null, yields false. The default-ringtone flag is read from the attribute named default,
        // unlike the alarm and notification ones.
        meta.setRingtone("true".equalsIgnoreCase(component.getAttributeValue("isRingtone")));
        meta.setDefaultRingtone("true".equalsIgnoreCase(component.getAttributeValue("default")));
        meta.setAlarm("true".equalsIgnoreCase(component.getAttributeValue("isAlarm")));
        meta.setDefaultAlarm("true".equalsIgnoreCase(component.getAttributeValue("isDefaultAlarm")));
        meta.setNotification("true".equalsIgnoreCase(component.getAttributeValue("isNotification")));
        meta.setDefaultNotification("true".equalsIgnoreCase(component.getAttributeValue("isDefaultNotification")));
        RingtoneSetting rs = installRingtone(meta, pack, context, component);
        if (rs == null) {
            component.setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_RINGTONE);
        }
        return rs;
    }

    /**
     * Puts the ringtone file into the MediaStore audio table, may set it as the system default
     * ringtone, alarm or notification, and registers it as item type 1. Returns null only when the
     * file is missing or empty. Otherwise it returns a RingtoneSetting whose default URIs are
     * filled only for content-overlay packs.
     */
    private static RingtoneSetting installRingtone(RingtoneMeta rm, ServicePack pack, Context context, PackMts.Content component) {
        if (log.isDebugLoggable() && rm != null) {
            log.d("installRingtone(): RingtoneMeta = " + rm);
        }
        RingtoneSetting rs = new RingtoneSetting();
        // Missing metadata falls back to audio/mp3 and a fixed title; the fallback title is used
        // only in MediaStore.
        String mimeType = rm.getMimeType() != null ? rm.getMimeType() : "audio/mp3";
        String title = rm.getTitle() != null ? rm.getTitle() : "AppPack Untitled Ringtone";
        boolean isUpdateProcess = false;
        // Only MTS packs can mark an update; for any other pack type this stays false.
        if (pack instanceof ServicePackMts) {
            isUpdateProcess = ((ServicePackMts) pack).isUpdateProcess();
        }
        File file = new File(rm.getPath());
        // A zero-length file is rejected just like a missing one, before anything is written to
        // MediaStore.
        if (!file.exists() || file.length() == 0) {
            log.e("installRingtone(): Skipping invalid ringtone file: " + rm.getPath());
            return null;
        }
        log.d("installRingtone(): filePath:" + file.getAbsolutePath());
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("title", title);
        values.put("mime_type", mimeType);
        if (rm.isRingtone()) {
            values.put("is_ringtone", Boolean.valueOf(true));
        }
        if (rm.isAlarm()) {
            values.put("is_alarm", Boolean.valueOf(true));
        }
        if (rm.isNotification()) {
            values.put("is_notification", Boolean.valueOf(true));
        }
        if (log.isDebugLoggable()) {
            log.d("installRingtone(): Inserting values: " + values.toString());
        }
        // MediaStore picks the internal or external audio table from the file's path, and that URI
        // is used for the delete, insert and id-based URI below.
        Uri cpUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        log.d("cpUri:" + cpUri);
        Uri uri = Uri.EMPTY;
        boolean isInserted = false;
        if (Build.VERSION.SDK_INT >= 24) {
            // An existing media row for this file is updated in place instead of being re-inserted
            Uri cpUri2 = MediaStore.Files.getContentUri("internal");
            log.d("cpUri2:" + cpUri2);
            // The existing row is found in the internal Files table by exact _data path. _data is
            // removed from the values because it is the match key. The row is marked as audio
            // (media_type 2), gets a title key only if it had none, and its id appended to the
            // audio URI becomes the result URI.
            Cursor cur = context.getContentResolver().query(cpUri2, null, "_data=?", new String[]{file.getAbsolutePath()}, null);
            log.d("cur.getCount():" + cur.getCount());
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                int file_id = cur.getInt(cur.getColumnIndex("_id"));
                log.d("file id:" + file_id);
                String oldKey = cur.getString(cur.getColumnIndex("title_key"));
                log.d("title key:" + oldKey);
                values.remove("_data");
                values.put("media_type", Integer.valueOf(2));
                if (oldKey == null || oldKey.isEmpty()) {
                    values.put("title_key", MediaStore.Audio.keyFor(title));
                }
                if (log.isDebugLoggable()) {
                    log.d("installRingtone(): updating values: " + values.toString());
                }
                int updated = context.getContentResolver().update(cpUri2, values, "_data=?", new String[]{file.getAbsolutePath()});
                if (log.isDebugLoggable()) {
                    log.d(String.format("Update %d old records for %s", Integer.valueOf(updated), rm.getPath()));
                }
                uri = ContentUris.withAppendedId(cpUri, file_id);
                isInserted = true;
            }
            cur.close();
        }
        // With no row updated in place, stale rows for the same path are deleted first, so the
        // insert leaves a single media row for the file.
        if (!isInserted) {
            int removed = context.getContentResolver().delete(cpUri, "_data=?", new String[]{file.getAbsolutePath()});
            if (log.isDebugLoggable()) {
                log.d(String.format("Removed %d old records for %s", Integer.valueOf(removed), rm.getPath()));
            }
            uri = context.getContentResolver().insert(cpUri, values);
        }
        // During an update the default flags are cleared, so the defaults chosen by the user stay
        // unchanged. The new URI is recorded for the pack through PackSwitcherLoader instead.
        if (isUpdateProcess) {
            rm.setDefaultRingtone(false);
            rm.setDefaultNotification(false);
            rm.setDefaultAlarm(false);
            PackSwitcherLoader.saveRingtoneForPack(context, pack.getId(), uri);
            if (log.isDebugLoggable() && rm != null) {
                log.d("installRingtone(): isFromMTSUpdateProcess modify RingtoneMeta. " + rm);
            }
        }
        // Packs with no type, or any type other than content overlay, set the system defaults
        // directly. RingtoneManager types 1, 4 and 2 are ringtone, alarm and notification.
        // Content-overlay packs only place the URI strings in the returned setting.
        if (pack.getPackType() == null || !PackType.CONTENTOVERLAY.get().equals(pack.getPackType().get())) {
            if (rm.isDefaultRingtone()) {
                log.i(String.format("Setting default ringtone: " + uri));
                RingtoneManager.setActualDefaultRingtoneUri(context, 1, uri);
            }
            if (rm.isDefaultAlarm()) {
                log.i(String.format("Setting default alarm: %s", file.getAbsolutePath()));
                RingtoneManager.setActualDefaultRingtoneUri(context, 4, uri);
            }
            if (rm.isDefaultNotification()) {
                log.i(String.format("Setting default notification: %s", file.getAbsolutePath()));
                RingtoneManager.setActualDefaultRingtoneUri(context, 2, uri);
            }
        } else {
            if (rm.isDefaultRingtone()) {
                rs.mDefaultRingtone = uri.toString();
            }
            if (rm.isDefaultAlarm()) {
                rs.mDefaultAlarm = uri.toString();
            }
            if (rm.isDefaultNotification()) {
                rs.mDefaultNotification = uri.toString();
            }
        }
        // The row is registered under the meta title, which is the component's file name, even
        // when MediaStore received the fallback title.
        registerRingtone(rm.getTitle(), file.getAbsolutePath(), context, pack, component);
        return rs;
    }

    /**
     * Returns files/MobileID_tmp/<folder>/ with a trailing slash, creating both levels on first
     * use. The base comes from Util.getApplication() rather than the passed context. New
     * directories become readable and writable by the owner and executable by everyone, so other
     * processes can traverse them.
     */
    public static String getPackTmpFolderPath(Context context, String afolderName) {
        String toLoad = Util.getApplication().getFilesDir().getAbsoluteFile() + "/MobileID_tmp/";
        File file = new File(toLoad);
        if (!file.exists()) {
            file.mkdirs();
            file.setReadable(true);
            file.setWritable(true);
            file.setExecutable(true, false);
        }
        // The folder name is appended as given, so a name containing slashes produces nested
        // directories.
        toLoad = toLoad + afolderName + "/";
        file = new File(toLoad);
        if (!file.exists()) {
            file.mkdirs();
            file.setReadable(true);
            file.setWritable(true);
            file.setExecutable(true, false);
        }
        return toLoad;
    }

    /**
     * Returns files/icons/<folder>/switcherIcon/ for the switcher-icon type and
     * files/icons/<folder>/icon/ for any other type, creating each level when missing with the
     * same permissions as getPackTmpFolderPath. The extra slash before the last segment gives a
     * double slash in the returned string, which File treats as one separator.
     */
    public static String getFilePath(String afolderName, String aType) {
        String dir = Util.getApplication().getFilesDir().getAbsoluteFile() + "/icons/";
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
            file.setReadable(true);
            file.setWritable(true);
            file.setExecutable(true, false);
        }
        dir = dir + afolderName + "/";
        file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
            file.setReadable(true);
            file.setWritable(true);
            file.setExecutable(true, false);
        }
        if (aType.equals(MtsServicePackParser.SWITCHER_ICON)) {
            dir = dir + "/switcherIcon/";
        } else {
            dir = dir + "/icon/";
        }
        file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
            file.setReadable(true);
            file.setWritable(true);
            file.setExecutable(true, false);
        }
        return dir;
    }

    /**
     * Returns the first file listed in the icon directory, or an empty string when the directory
     * is empty. listFiles has no defined order, so with several files any one of them may be
     * returned.
     */
    public static String getIconFile(String afolderName, String aType) {
        File[] files = new File(getFilePath(afolderName, aType)).listFiles();
        return 0 < files.length ? files[0].getAbsolutePath() : "";
    }

    /**
     * For example, ("ns", "a.png") gives "ns_a.png".
     */
    public static String getUniFileName(String packNameSpace, String fileName) {
        return packNameSpace + "_" + fileName;
    }

    /**
     * Copies the ringtone into the app's files directory as
     * <prefix>_ringtones_<contentId>_<fileName> and returns its full path, or null after logging
     * an I/O error. The content id keeps two components with the same file name apart.
     */
    private static String extractRingtone(String packId, String defaultSwitcherId, PackMts.Content component, Context context) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        String fileName = defaultSwitcherId + "_ringtones_" + component.getId() + "_" + component.getFileName();
        try {
            byte[] zippedBuffer = new byte[32768];
            File file = new File(component.getStoredPath());
            // World-readable mode is requested only below API 24, the releases on which the
            // platform still accepts it; newer releases get a private file.
            if (Build.VERSION.SDK_INT < 24) {
                outputStream = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
            } else {
                outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            }
            inputStream = new BufferedInputStream(new FileInputStream(file));
            while (true) {
                int bytesRead = inputStream.read(zippedBuffer);
                if (-1 == bytesRead) {
                    break;
                }
                outputStream.write(zippedBuffer, 0, bytesRead);
            }
            outputStream.flush();
        } catch (IOException e) {
            log.e("Error extracting ringtone:" + component.getName());
            return null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return context.getFilesDir() + "/" + fileName;
    }

    /**
     * Records an APK component as item type 0 with its package, label and version. Installed
     * components take these from their stored attributes. Otherwise the archive is parsed, a .vpl
     * suffix is stripped, and the versionCode is written back to the component. An unparsable
     * archive is logged and not registered.
     */
    public static void registerApp(ServicePack pack, PackMts.Content component, Context context) {
        log.d("registerApp() pack_id:" + pack.getId());
        String title;
        String packageName;
        String version;
        if (component.getIsInstalled()) {
            version = component.getVersion();
            title = component.getFileName();
            packageName = component.getAttributeValue("package");
        } else {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(component.getStoredPath(), PackageManager.GET_ACTIVITIES);
            if (packageInfo == null || packageInfo.applicationInfo == null) {
                log.w("registerApp(): PackageManager unable to parse APK file: " + component.getStoredPath());
                return;
            }
            // String.format turns the loaded CharSequence label into a plain String.
            title = String.format("%s", packageInfo.applicationInfo.loadLabel(pm));
            packageName = packageInfo.packageName;
            version = String.valueOf(packageInfo.versionCode);
            if (packageName.endsWith(".vpl")) {
                packageName = packageName.substring(0, packageName.lastIndexOf("."));
            }
            component.setVersion(version);
        }
        ContentValues values = new ContentValues();
        values.put("packId", pack.getId());
        values.put("packName", pack.getTitle());
        values.put("packVersion", pack.getVersion());
        values.put("itemType", Integer.valueOf(0));
        values.put("package", packageName);
        values.put("title", title);
        values.put("componentVersion", version);
        values.put("MTS_contentID", component.getId());
        ContentResolver cr = context.getContentResolver();
        // Order matters. Rows sharing the content id are refreshed first, then any row for this
        // package in this pack is deleted, so the insert leaves one row for the package within the
        // pack. The refresh stores a null path, since apps have none.
        updateTheSameContent(component, null, title, context);
        unRegisterApp(packageName, pack.getId(), context);
        cr.insert(ContentProvider.URI, values);
    }

    /**
     * Deletes by package name and pack id rather than by content id, so an app that changes
     * content id is still replaced.
     */
    private static void unRegisterApp(String pack, String packId, Context context) {
        context.getContentResolver().delete(ContentProvider.URI, "package=? AND packId=?", new String[]{pack, packId});
    }

    /**
     * Registers a ringtone as item type 1 with its path. Rows with the same content id are
     * refreshed first, then this pack's row for the content id is replaced by the insert.
     */
    private static void registerRingtone(String name, String path, Context context, ServicePack pack, PackMts.Content component) {
        log.d("registerRingtone() pack_id:" + pack.getId());
        ContentValues values = new ContentValues();
        values.put("packId", pack.getId());
        values.put("packName", pack.getTitle());
        values.put("packVersion", pack.getVersion());
        values.put("itemType", Integer.valueOf(1));
        values.put("title", name);
        values.put("path", path);
        values.put("componentVersion", component.getVersion());
        values.put("MTS_contentID", component.getId());
        ContentResolver cr = context.getContentResolver();
        updateTheSameContent(component, path, name, context);
        unRegisterFile(pack.getId(), component.getId(), context);
        cr.insert(ContentProvider.URI, values);
    }

    /**
     * Applies a parsed layout through LayoutManager and then handles the wallpaper. Non-overlay
     * packs are saved as the active pack, get a wallpaper status broadcast and have the wallpaper
     * set here, returning null. Content-overlay packs only locate the named wallpaper's local file
     * and return it unapplied, or null when the layout names none.
     */
    public static File configureHomeScreen(Layout layout, ServicePackMts pack, Context context) {
        log.i("configureHomeScreen():");
        broadcastConfiguringHomescreen(context);
        File wallpaperToReturn = null;
        broadcastUpdateStatus(context.getString(R.string.configuring_home), context);
        if (pack.isDefaultPack() && !Preferences.isDefaultPackSameVersion()) {
            SetupWizardListener.braodcastInstalling(0);
        }
        new LayoutManager(context).apply(layout);
        if (!pack.getPackType().get().equals(PackType.CONTENTOVERLAY.get())) {
            MtsServicePackParser.saveActivePackInfo(pack, context, true);
        }
        if (!pack.getPackType().get().equals(PackType.CONTENTOVERLAY.get())) {
            if (layout.getDefaultWallpaper() != null) {
                broadcastUpdateStatus(context.getString(R.string.setting_wallpaper), context);
            } else {
                broadcastUpdateStatus(context.getString(R.string.setting_without_wallpaper), context);
            }
            setDefaultWallpaper(layout, pack, context);
        } else if (layout.getDefaultWallpaper() != null) {
            // The layout names the wallpaper by URI. Its last segment is matched against the end
            // of each wallpaper component's file name, so .../bg.jpg matches a component file
            // named pack_bg.jpg.
            String wallpaperId = Uri.parse(layout.getDefaultWallpaper()).getLastPathSegment();
            String wallpaperName = "";
            Iterator<PackMts.Content> it = pack.getContentList().iterator();
            while (it.hasNext()) {
                PackMts.Content component = it.next();
                if (component.getFileName().endsWith(wallpaperId) && component.getType().equalsIgnoreCase("wallpaper")) {
                    String wallpaperStoredName = component.getStoredPath();
                    wallpaperName = Uri.parse(wallpaperStoredName).getLastPathSegment();
                    break;
                }
            }
            // The returned file lives in files/wallpapers under the name Util.fileNameToLocal
            // builds from the stored name and the pack prefix; whether it exists is not checked
            // here.
            wallpaperToReturn = new File(new File(context.getFilesDir(), "wallpapers"), Util.fileNameToLocal(wallpaperName, pack.getNamespacePrefix()));
        }
        if (log.isVerboseLoggable() && wallpaperToReturn != null) {
            log.v("configureHomeScreen():Returning: " + wallpaperToReturn.toString());
        }
        return wallpaperToReturn;
    }

    /**
     * Finds the pack's layout.xml component, parses it and merges the launcher's current hotseat
     * into the layout's desktop items, then saves and registers the layout file. Returns null when
     * there is no layout component or the pack is content-only. It also returns null when parsing
     * fails, which additionally sets PACK_INSTALL_LAYOUT_PARSE.
     */
    public static Layout getLayout(ServicePackMts pack, int installProgress, Context context) throws LauncherFacadeException {
        Layout layout = null;
        PackMts.Content layoutContent = getLayoutContent(pack);
        if (layoutContent != null && !pack.getPackType().get().equals(PackType.CONTENTONLY.get())) {
            File layoutFile = new File(layoutContent.getStoredPath());
            log.d("getLayoutFile() AbsolutePath:" + layoutFile.getAbsolutePath());
            layout = getInstallerLayout(layoutFile, pack.getPackType(), context, pack.getId());
            if (layout == null) {
                layoutContent.setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_LAYOUT_PARSE);
            } else {
                // The hotseat is read from the live launcher facade, so it reflects the home
                // screen as it is when this runs.
                List<DesktopItem> oldHotSeatItems = IDLauncherFacadeFactory.getFacadeInstance().getDesktop().getHotseatItems();
                // A layout without hotseat items, either null or empty, keeps every current
                // hotseat item.
                if (layout.getDesktop().getHotseatItems() == null) {
                    addHotseatItemsToDesktop(layout, oldHotSeatItems);
                } else if (layout.getDesktop().getHotseatItems().size() == 0) {
                    addHotseatItemsToDesktop(layout, oldHotSeatItems);
                } else if (oldHotSeatItems != null) {
                    // Current hotseat items in the cells the new layout occupies are replaced by the new ones
                    List<DesktopItem> replacedItems = new ArrayList<>();
                    for (DesktopItem hotSeatItemToRetain : layout.getDesktop().getHotseatItems()) {
                        for (DesktopItem oldHotSeatItem : oldHotSeatItems) {
                            // Matching is by column only. For example, new items at cellX 0 and 4
                            // drop the old items at 0 and 4 and keep those at 1 to 3. Several old
                            // items in one column are all dropped.
                            if (oldHotSeatItem.getCellX() == hotSeatItemToRetain.getCellX()) {
                                replacedItems.add(oldHotSeatItem);
                            }
                        }
                    }
                    for (DesktopItem oldHotSeatItem2 : replacedItems) {
                        oldHotSeatItems.remove(oldHotSeatItem2);
                    }
                    for (DesktopItem newHotSeatItem : layout.getDesktop().getHotseatItems()) {
                        oldHotSeatItems.add(newHotSeatItem);
                    }
                    // The merged list, old survivors followed by the new items, is appended to the
                    // layout's desktop items rather than kept in a separate list.
                    addHotseatItemsToDesktop(layout, oldHotSeatItems);
                }
                if (layout != null) {
                    saveAndRegisterLayout(layoutFile, layoutContent, pack, context);
                    broadcastUpdateStatus(Html.fromHtml(String.format(context.getString(R.string.installing_others), " <b>Home Screen setup</b>")).toString(), installProgress, context);
                }
            }
        }
        return layout;
    }

    /**
     * Appends the hotseat items to the layout's desktop items. When the layout had no list, the
     * given list itself is adopted, so later changes to either affect both. A null or empty list
     * changes nothing.
     */
    private static void addHotseatItemsToDesktop(Layout layout, List<DesktopItem> hotSeatItems) throws LauncherFacadeException {
        if (hotSeatItems != null && hotSeatItems.size() != 0) {
            if (layout.getDesktop().getDesktopItems() == null) {
                layout.getDesktop().setDesktopItems(hotSeatItems);
            } else {
                layout.getDesktop().getDesktopItems().addAll(hotSeatItems);
            }
        }
    }

    /**
     * Registers the layout as item type 4. An installed component is registered at its stored
     * path. Otherwise the file is copied into private app storage under the name
     * Util.fileNameToLocal builds with the pack prefix, and the copy is registered. A copy error
     * is logged and leaves the layout unregistered.
     */
    private static void saveAndRegisterLayout(File file, PackMts.Content component, ServicePack pack, Context context) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        if (component.getIsInstalled()) {
            String filePath = component.getStoredPath();
            String fileName = Uri.parse(filePath).getLastPathSegment();
            registerFile(4, filePath, pack, fileName, context, component);
            return;
        }
        try {
            inputStream = new FileInputStream(file);
            String uniFileName = Util.fileNameToLocal(file.getName(), pack.getNamespacePrefix());
            File destFile = context.getFileStreamPath(uniFileName);
            outputStream = new BufferedOutputStream(context.openFileOutput(uniFileName, Context.MODE_PRIVATE));
            byte[] zippedBuffer = new byte[32768];
            while (true) {
                int bytesRead = inputStream.read(zippedBuffer);
                if (-1 != bytesRead) {
                    outputStream.write(zippedBuffer, 0, bytesRead);
                } else {
                    outputStream.flush();
                    // Registration happens only after the whole file has been written and flushed,
                    // so a partial copy is never registered.
                    registerFile(4, destFile.getAbsolutePath(), pack, Uri.parse(destFile.getAbsolutePath()).getLastPathSegment(), context, component);
                    return;
                }
            }
        } catch (IOException e) {
            log.w("Error reading layout file from the pack", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    log.v("saveAndRegisterLayout(): ", e2);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e3) {
                    log.v("saveAndRegisterLayout(): ", e3);
                }
            }
        }
    }

    /**
     * Parses the layout file with LayoutManager for the given pack id. Any exception is logged and
     * yields null, and the stream is closed in every case.
     */
    private static Layout getInstallerLayout(File file, PackType packType, Context context, String packId) {
        Layout layout = null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            LayoutManager lm = new LayoutManager(context);
            if (packType.get().equals(PackType.CONTENTOVERLAY.get())) {
                layout = lm.parse(inputStream, packId);
            } else {
                layout = lm.parse(inputStream, packId);
            }
        } catch (Exception e) {
            log.w("getInstallerLayout(): Error parsing the layout", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return layout;
    }

    /**
     * Returns the first layout-type component whose file name contains layout.xml, in content-list
     * order, or null when none does. The type check ignores case.
     */
    private static PackMts.Content getLayoutContent(ServicePackMts pack) {
        for (PackMts.Content component : pack.getContentList()) {
            if (component.getType().equalsIgnoreCase("layout")) {
                String layoutType = component.getFileName();
                if (log.isDebugLoggable()) {
                    log.d("getLayoutContent(): layout type: " + layoutType);
                }
                if (layoutType.contains("layout.xml")) {
                    return component;
                }
            }
        }
        return null;
    }

    /**
     * Returns the stored path of the last layout component whose file name contains
     * edge-layout.xml, or an empty string when there is none.
     */
    public static String getEdgeLayoutPath(ServicePackMts pack) {
        String layoutPath = "";
        for (PackMts.Content component : pack.getContentList()) {
            if (component.getType().equalsIgnoreCase("layout") && component.getFileName().contains("edge-layout.xml")) {
                layoutPath = component.getStoredPath();
            }
        }
        return layoutPath;
    }

    /**
     * Records a file component with its pack, item type, path and version in the installer
     * provider. A null title falls back to the path's last segment, for example bg.jpg. Layouts
     * (type 4) replace every layout row of the pack, so a pack keeps one layout; other types
     * replace only the pack's row for this content id.
     */
    public static void registerFile(int type, String filePath, ServicePack pack, String title, Context context, PackMts.Content component) {
        if (log.isVerboseLoggable()) {
            log.v("registerFile(): type = " + type + ", title = " + title + ", id = " + component.getId());
        }
        ContentValues values = new ContentValues();
        values.put("packId", pack.getId());
        values.put("packName", pack.getTitle());
        values.put("packVersion", pack.getVersion());
        values.put("itemType", Integer.valueOf(type));
        values.put("path", filePath);
        values.put("componentVersion", component.getVersion());
        values.put("MTS_contentID", component.getId());
        if (title == null) {
            title = Uri.parse(filePath).getLastPathSegment();
        }
        values.put("title", title);
        ContentResolver cr = context.getContentResolver();
        updateTheSameContent(component, filePath, title, context);
        if (type == 4) {
            unRegisterAnyLayoutFile(pack.getId(), context);
        } else {
            unRegisterFile(pack.getId(), component.getId(), context);
        }
        cr.insert(ContentProvider.URI, values);
    }

    /**
     * Rewrites version, path and title on every row with this content id, in any pack, so all
     * packs sharing a content see the new file. The update count is only logged, and failures are
     * logged without being rethrown.
     */
    private static void updateTheSameContent(PackMts.Content component, String filePath, String title, Context context) {
        try {
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("componentVersion", component.getVersion());
            values.put("path", filePath);
            values.put("title", title);
            int update_count = cr.update(ContentProvider.URI, values, "MTS_contentID=?", new String[]{component.getId()});
            log.d("updateTheSameContent() Updated contentId:" + component.getId() + " path:" + filePath + " update_count = " + update_count);
        } catch (Exception e) {
            log.w("updateTheSameContent() contentId:" + component.getId() + " path:" + filePath, e);
        }
    }

    /**
     * Adds a bookmark row for the pack unless one of the pack's rows already has the URL as its
     * path. Only the path decides this: a second bookmark with the same URL but another title is
     * not added.
     */
    private static void registerBookmarks(int type, String packId, String title, Context context, String filePath, String version) {
        String curPath;
        Cursor cat = context.getContentResolver().query(ContentProvider.URI, new String[]{"title", "path"}, "packId=?", new String[]{packId}, "");
        ArrayList<String> titleList = new ArrayList<>();
        ArrayList<String> pathList = new ArrayList<>();
        int titleIndex = cat.getColumnIndex("title");
        int pathIndex = cat.getColumnIndex("path");
        if (cat.moveToFirst()) {
            do {
                String mTitle = cat.getString(titleIndex);
                curPath = cat.getString(pathIndex);
                titleList.add(mTitle);
                pathList.add(curPath);
            } while (cat.moveToNext());
        }
        cat.close();
        if (!pathList.contains(filePath)) {
            ContentValues values = new ContentValues();
            values.put("packId", packId);
            values.put("itemType", Integer.valueOf(type));
            values.put("title", title);
            values.put("path", filePath);
            values.put("componentVersion", version);
            context.getContentResolver().insert(ContentProvider.URI, values);
        }
    }

    /**
     * Sets the system wallpaper from the pack's wallpaper component named by the layout, using the
     * same file-name suffix test as configureHomeScreen. With no static wallpaper named, the
     * layout's live wallpaper is started instead if there is one. A missing file or an I/O error
     * is only logged.
     */
    private static void setDefaultWallpaper(Layout layout, ServicePackMts pack, Context context) {
        if (layout.getDefaultWallpaper() != null) {
            log.d("setDefaultWallpaper() wallpaper: " + layout.getDefaultWallpaper());
        }
        if (layout.getDefaultWallpaper() == null) {
            if (layout.getDefaultLiveWallpaper() != null) {
                PackSwitcherLoader.loadLiveWallpaper(layout.getDefaultLiveWallpaper());
            } else {
                log.w("setDefaultWallpaper(): No default wallpaper specified in layout.xml");
            }
            return;
        }
        String defaultWallpaper = Uri.parse(layout.getDefaultWallpaper()).getLastPathSegment();
        // With no matching component the path stays empty, and the existence check below reports
        // it as missing.
        String path = "";
        Iterator<PackMts.Content> it = pack.getContentList().iterator();
        while (it.hasNext()) {
            PackMts.Content component = it.next();
            if (log.isVerboseLoggable()) {
                String type = component.getType();
                String fileName = component.getFileName();
                log.v("setDefaultWallpaper(): content type = " + type + " content filename = " + fileName);
            }
            if (component.getFileName().endsWith(defaultWallpaper) && component.getType().equalsIgnoreCase("wallpaper")) {
                path = component.getStoredPath();
                break;
            }
        }
        File file = new File(path);
        if (file.exists()) {
            log.d("setDefaultWallpaper(): setDefaultWallpaper() wallpaper full path EXISTS: " + file.toString());
            try {
                // The stream is closed in the inner finally even when setStream throws.
                InputStream ins = new FileInputStream(file);
                try {
                    WallpaperManager.getInstance(context).setStream(ins);
                } finally {
                    ins.close();
                }
                return;
            } catch (IOException e) {
                log.w("Error setting wallpaper", e);
                return;
            }
        }
        log.e("setDefaultWallpaper(): setDefaultWallpaper() wallpaper full path DOES NOT EXISTS: " + path);
    }

    /**
     * Parses the bookmarks XML and adds its bookmarks. Any exception, or a missing file, sets
     * PACK_INSTALL_BOOKMARK. The status broadcast is sent only when parsing and adding finish
     * without an exception.
     */
    public static void parseAndAddBookmarks(PackMts.Content component, String packId, int installProgress, Context context) {
        File bookmarksFile = new File(component.getStoredPath());
        if (bookmarksFile.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(bookmarksFile);
                parseAndAddBookMarks(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in), context, packId, component.getVersion());
                broadcastUpdateStatus(Html.fromHtml(String.format(context.getString(R.string.installing_others), "<b>Bookmarks install</b>")).toString(), installProgress, context);
            } catch (Exception e) {
                log.w("parseAndAddBookmarks(): Error processing bookmarks", e);
                component.setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_BOOKMARK);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            component.setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_BOOKMARK);
        }
    }

    /**
     * Adds each bookmark element with a non-empty title and url to every reachable browser
     * provider. It also records each one in the installer provider as item type 6 while the first
     * reachable provider is processed.
     */
    public static void parseAndAddBookMarks(Document doc, Context context, String packId, String version) {
        List<String> uriList = new ArrayList<>();
        // The stock browser provider is tried only below API 24; the Chrome provider is tried on
        // every release.
        if (Build.VERSION.SDK_INT < 24) {
            uriList.add(BROWSER_BOOKMARK_URI);
        }
        uriList.add(CHROME_2_BOOKMARK_URI);
        NodeList nl = doc.getElementsByTagName("bookmark");
        int length = nl.getLength();
        List<Bookmark> bookmark_list = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            Element currentBookmark = (Element) nl.item(i);
            String currentTitle = currentBookmark.getAttribute("title");
            String currentURI = currentBookmark.getAttribute("url");
            // DOM getAttribute returns an empty string for a missing attribute, so the length
            // checks are what drop incomplete entries.
            if (!(currentTitle == null || currentURI == null || currentTitle.length() <= 0 || currentURI.length() <= 0)) {
                bookmark_list.add(new Bookmark(currentTitle, currentURI));
            }
        }
        String[] bookmark_projection = new String[]{BookmarkUtil.getBookmarkColumnsField("URL"), BookmarkUtil.getBookmarkColumnsField("BOOKMARK")};
        // Bookmarks are registered in the pack table only for the first reachable provider
        boolean isRegistered = false;
        for (String bookmarkURI : uriList) {
            log.d("parseAndAddBookMarks() target URI = " + bookmarkURI);
            Uri uriBookmarks = Uri.parse(bookmarkURI);
            // Maps each URL already in the provider to its bookmark flag; for duplicate URLs the
            // first row's flag wins.
            Map<String, Integer> currentBookmarks = new HashMap<>();
            try {
                Cursor cat = context.getContentResolver().query(uriBookmarks, bookmark_projection, null, null, null);
                int urlIndex = cat.getColumnIndex(BookmarkUtil.getBookmarkColumnsField("URL"));
                int flgIndex = cat.getColumnIndex(BookmarkUtil.getBookmarkColumnsField("BOOKMARK"));
                if (cat.moveToFirst()) {
                    log.d("parseAndAddBookMarks() start CurrentBookmark List.");
                    do {
                        log.d("parseAndAddBookMarks() bookmark URI = " + cat.getString(urlIndex) + " flg = " + cat.getInt(flgIndex));
                        if (!currentBookmarks.containsKey(cat.getString(urlIndex))) {
                            currentBookmarks.put(cat.getString(urlIndex), Integer.valueOf(cat.getInt(flgIndex)));
                        }
                    } while (cat.moveToNext());
                    log.d("parseAndAddBookMarks() end CurrentBookmark List.");
                }
                cat.close();
            } catch (Exception e) {
                log.w("parseAndAddBookMarks() Skip target URI = " + bookmarkURI, e);
                continue;
            }
            long now = System.currentTimeMillis();
            HashSet<String> packIdSet = new HashSet<>();
            HashSet<String> titleSet = new HashSet<>();
            // Existing bookmark rows of all packs are loaded into two separate sets. A bookmark
            // therefore counts as recorded when its pack id and its title each appear somewhere,
            // even in different rows.
            Cursor cat = context.getContentResolver().query(ContentProvider.URI, new String[]{"packId", "title"}, "itemType=?", new String[]{String.valueOf(6)}, null);
            int packIndex = cat.getColumnIndex("packId");
            int titleIndex = cat.getColumnIndex("title");
            if (cat.moveToFirst()) {
                do {
                    packIdSet.add(cat.getString(packIndex));
                    titleSet.add(cat.getString(titleIndex));
                } while (cat.moveToNext());
            }
            cat.close();
            for (Bookmark bookmark : bookmark_list) {
                if ((!packIdSet.contains(packId) || !titleSet.contains(bookmark.getTitle())) && !isRegistered) {
                    registerBookmarks(6, packId, bookmark.getTitle(), context, bookmark.getUrl(), version);
                }
                // An existing entry that is not flagged as a bookmark is turned into one
                String PUT_URI = bookmark.getUrl();
                boolean needsUpdate;
                if (currentBookmarks.containsKey(bookmark.getUrl())) {
                    needsUpdate = currentBookmarks.get(bookmark.getUrl()).intValue() == 0;
                } else if (!currentBookmarks.containsKey(bookmark.getUrl() + "/")) {
                    needsUpdate = false;
                } else if (currentBookmarks.get(bookmark.getUrl() + "/").intValue() == 0) {
                    needsUpdate = true;
                    PUT_URI = bookmark.getUrl() + "/";
                } else {
                    needsUpdate = false;
                }
                // A URL absent in both forms is inserted as a new flagged bookmark with its
                // created and date times set to now. Insert errors are logged and the loop moves
                // on.
                if (!(currentBookmarks.containsKey(bookmark.getUrl()) || currentBookmarks.containsKey(bookmark.getUrl() + "/"))) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put(BookmarkUtil.getBookmarkColumnsField("TITLE"), bookmark.getTitle());
                        values.put(BookmarkUtil.getBookmarkColumnsField("URL"), bookmark.getUrl());
                        values.put(BookmarkUtil.getBookmarkColumnsField("BOOKMARK"), Integer.valueOf(1));
                        values.put(BookmarkUtil.getBookmarkColumnsField("CREATED"), Long.valueOf(now));
                        values.put(BookmarkUtil.getBookmarkColumnsField("DATE"), Long.valueOf(now));
                        if (bookmarkURI.equals(CHROME_BOOKMARK_URI)) {
                            values.put("parentId", Integer.valueOf(3));
                        }
                        Uri putBookmark = context.getContentResolver().insert(uriBookmarks, values);
                        if (log.isDebugLoggable()) {
                            log.d("parseAndAddBookMarks(): " + uriBookmarks + " - Adding bookmark: " + bookmark + " Uri:" + (putBookmark != null ? putBookmark.toString() : "null"));
                        }
                    } catch (Exception e) {
                        log.i("Error closing the bookmarks stream", e);
                    }
                } else if (needsUpdate) {
                    try {
                        ContentValues values2 = new ContentValues();
                        values2.put(BookmarkUtil.getBookmarkColumnsField("TITLE"), bookmark.getTitle());
                        values2.put(BookmarkUtil.getBookmarkColumnsField("BOOKMARK"), Integer.valueOf(1));
                        values2.put(BookmarkUtil.getBookmarkColumnsField("DATE"), Long.valueOf(now));
                        if (bookmarkURI.equals(CHROME_BOOKMARK_URI)) {
                            values2.put("parentId", Integer.valueOf(3));
                        }
                        String whereClause = BookmarkUtil.getBookmarkColumnsField("URL") + "=?";
                        int updated = context.getContentResolver().update(uriBookmarks, values2, whereClause, new String[]{PUT_URI});
                        if (log.isDebugLoggable()) {
                            log.d("parseAndAddBookMarks(): " + uriBookmarks + " - Updating bookmark: " + bookmark + " row:" + updated);
                        }
                    } catch (Exception e) {
                        log.i("Error closing the bookmarks stream", e);
                    }
                } else {
                    log.w("Skipping bookmark (exists): " + bookmark);
                }
            }
            // Set after the first provider has been processed, whether or not its inserts
            // succeeded, so the installer rows are written once.
            isRegistered = true;
        }
    }

    /**
     * Reads and parses a preferred-activities XML file. Returns null when the file is missing or
     * reading or parsing fails, and otherwise a list that may be empty.
     */
    public static ArrayList<PreferredActivityMeta> parsePreferredActivities(String packId, String aPath) {
        ArrayList<PreferredActivityMeta> activityList = null;
        File file = new File(aPath);
        if (file.exists()) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
                activityList = parsePreferredActivities(packId, doc);
            } catch (Exception e) {
                log.i("parsePreferredActivities(): Error processing preferred activities", e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        log.d("parsePreferredActivities(): ", e);
                    }
                }
            }
        }
        return activityList;
    }

    /**
     * Applies the preferred activities of a component. A null parse result, or an exception while
     * applying, sets PACK_INSTALL_PREFACT; success broadcasts a status instead.
     */
    public static void parsePreferredActivities(PackMts.Content component, String packId, int installProgress, Context context) {
        ArrayList<PreferredActivityMeta> activityList = parsePreferredActivities(packId, component.getStoredPath());
        if (activityList != null) {
            try {
                setPreferredActivities(activityList, context);
                broadcastUpdateStatus(Html.fromHtml(String.format(context.getString(R.string.installing_others), "<b>Preferred Activities install</b>")).toString(), installProgress, context);
                return;
            } catch (Exception e) {
                log.w("Error processing preferred activities", e);
                component.setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_PREFACT);
                return;
            }
        }
        component.setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_PREFACT);
    }

    /**
     * Builds one PreferredActivityMeta per preferred-activity element, collecting an intent filter
     * for each nested intent-filter element. A class beginning with a dot is resolved against the
     * package; for example, package a.b with class .Main gives a.b.Main.
     */
    public static ArrayList<PreferredActivityMeta> parsePreferredActivities(String packId, Document doc) {
        ArrayList<PreferredActivityMeta> activityList = new ArrayList<>();
        NodeList prefActivityList = doc.getElementsByTagName("preferred-activity");
        int prefActivityCount = prefActivityList.getLength();
        for (int i = 0; i < prefActivityCount; i++) {
            Element prefActivity = (Element) prefActivityList.item(i);
            String pkg = prefActivity.getAttribute("package");
            String cls = prefActivity.getAttribute("class");
            if (!(pkg == null || cls == null)) {
                if (cls.startsWith(".")) {
                    cls = pkg + cls;
                }
                PreferredActivityMeta prefActivityMeta = new PreferredActivityMeta();
                prefActivityMeta.packId = packId;
                prefActivityMeta.activity = new ComponentName(pkg, cls);
                log.i("Found preferred-activity: " + prefActivityMeta.activity.toShortString());
                prefActivityMeta.intentFilters = new ArrayList<>();
                NodeList intentFilterList = prefActivity.getElementsByTagName("intent-filter");
                int intentFilterCount = intentFilterList.getLength();
                for (int j = 0; j < intentFilterCount; j++) {
                    Element intentFilter = (Element) intentFilterList.item(j);
                    PreferredIntentFilter preferredFilter = parseIntentFilter(intentFilter);
                    log.i("Found intent-filter: " + preferredFilter.toString());
                    // isStart is read from each intent-filter in turn and defaults to true when
                    // absent, so the meta keeps the value of the last filter.
                    prefActivityMeta.isStart = intentFilter.getAttribute("isStart").length() > 0 ? Boolean.valueOf(intentFilter.getAttribute("isStart")).booleanValue() : true;
                    prefActivityMeta.intentFilters.add(preferredFilter);
                }
                activityList.add(prefActivityMeta);
            }
        }
        return activityList;
    }

    /**
     * Converts an intent-filter element into an IntentFilter plus the sample intents parsed from
     * the uri of each sample-intent element. Empty attributes are ignored. Malformed mime types
     * and unparsable URIs are logged and skipped, so one bad entry does not discard the filter.
     */
    private static PreferredIntentFilter parseIntentFilter(Element intentFilter) {
        PreferredIntentFilter preferredFilter = new PreferredIntentFilter();
        IntentFilter filter = new IntentFilter();
        preferredFilter.filter = filter;
        NodeList actions = intentFilter.getElementsByTagName("action");
        int actionCount = actions.getLength();
        for (int i = 0; i < actionCount; i++) {
            String action = ((Element) actions.item(i)).getAttribute("name");
            if (action != null) {
                filter.addAction(action);
            }
        }
        NodeList categories = intentFilter.getElementsByTagName("category");
        int categoryCount = categories.getLength();
        for (int i2 = 0; i2 < categoryCount; i2++) {
            String category = ((Element) categories.item(i2)).getAttribute("name");
            if (category != null) {
                filter.addCategory(category);
            }
        }
        NodeList datas = intentFilter.getElementsByTagName("data");
        int dataCount = datas.getLength();
        for (int i3 = 0; i3 < dataCount; i3++) {
            Element data = (Element) datas.item(i3);
            String mimeType = data.getAttribute("mimeType");
            if (mimeType != null && mimeType.length() > 0) {
                try {
                    filter.addDataType(mimeType);
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    log.e("Error adding mimeType: " + mimeType);
                }
            }
            String host = data.getAttribute("host");
            String port = data.getAttribute("port");
            if (host != null && host.length() > 0) {
                if (port == null || port.length() <= 0) {
                    port = "0";
                }
                filter.addDataAuthority(host, port);
            }
            String path = data.getAttribute("path");
            if (path != null && path.length() > 0) {
                // Path modes 0, 1 and 2 are PatternMatcher's literal, prefix and simple-glob
                // matching, used for the path, pathPrefix and pathPattern attributes.
                filter.addDataPath(path, 0);
            }
            String pathPrefix = data.getAttribute("pathPrefix");
            if (pathPrefix != null && pathPrefix.length() > 0) {
                filter.addDataPath(pathPrefix, 1);
            }
            String pathPattern = data.getAttribute("pathPattern");
            if (pathPattern != null && pathPattern.length() > 0) {
                filter.addDataPath(pathPattern, 2);
            }
            String scheme = data.getAttribute("scheme");
            if (scheme != null && scheme.length() > 0) {
                filter.addDataScheme(scheme);
            }
        }
        preferredFilter.sampleIntents = new ArrayList<>();
        NodeList testIntents = intentFilter.getElementsByTagName("sample-intent");
        int testIntentCount = testIntents.getLength();
        for (int i4 = 0; i4 < testIntentCount; i4++) {
            String testIntentUri = ((Element) testIntents.item(i4)).getAttribute("uri");
            if (testIntentUri != null && testIntentUri.length() > 0) {
                try {
                    preferredFilter.sampleIntents.add(Intent.parseUri(testIntentUri, 0));
                } catch (URISyntaxException e2) {
                    log.w("Error parsing sample intent: " + testIntentUri, e2);
                }
            }
        }
        return preferredFilter;
    }

    /**
     * Sets each preferred activity once per sample intent of each of its filters, through
     * Util.startPrefActService; a filter without sample intents sets nothing. Home-category
     * filters first save the pack's home app in HomeAppHelper, which handleBHSInstall reads later.
     * An exception skips the rest of that entry but not later entries.
     */
    public static void setPreferredActivities(ArrayList<PreferredActivityMeta> list, Context context) {
        if (list != null) {
            context.getPackageManager();
            for (PreferredActivityMeta entry : list) {
                try {
                    for (PreferredIntentFilter intentFilter : entry.intentFilters) {
                        for (Intent intent : intentFilter.sampleIntents) {
                            log.d("setPreferredActivities() intent:" + intent.toUri(1));
                            if (intentFilter.filter.hasCategory("android.intent.category.HOME") && !HomeAppHelper.instance().savePackHomeAppInfo(entry.packId, entry.activity)) {
                                log.w("setPreferredActivities(): Unable to persist Home App component name; packId = " + entry.packId + ", home app = " + entry.activity.toString());
                            }
                            if (log.isDebugLoggable()) {
                                log.d("setPreferredActivities(): setting activity = " + entry.activity.toString());
                            }
                            Util.startPrefActService(intent, intentFilter.filter, entry.activity, false);
                        }
                    }
                } catch (Exception e) {
                    log.w("Failed setting preferred activity " + entry.activity.toShortString(), e);
                }
            }
        }
    }

    /**
     * Removes the pack's temporary folder. getPackTmpFolderPath creates it first if it is missing,
     * so the delete always has a target.
     */
    public static void deleteTargetFolder(Context context, ServicePackMts includePack) {
        File targetFolder = new File(getPackTmpFolderPath(context, includePack.getId()));
        deleteFolder(targetFolder);
    }

    /**
     * Deletes depth-first, removing children before their directory, since a directory must be
     * empty to be deleted. Individual delete failures are ignored.
     */
    public static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    f.delete();
                }
            }
        }
        folder.delete();
    }

    /**
     * Deletes only the given pack's row for the content id; rows of other packs sharing the id
     * stay.
     */
    private static void unRegisterFile(String packId, String contentId, Context context) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(ContentProvider.URI, "packId=? and MTS_contentID=? ", new String[]{packId, contentId});
    }

    /**
     * Removes every layout row of the pack regardless of content id, which is how registerFile
     * keeps a single layout per pack.
     */
    private static void unRegisterAnyLayoutFile(String packId, Context context) {
        ContentResolver cr = context.getContentResolver();
        int count = cr.delete(ContentProvider.URI, "packId=? and itemType = 4", new String[]{packId});
        if (log.isDebugLoggable()) {
            log.d("unRegisterAnyLayoutFile(): Number deleted: " + count);
        }
    }

    /**
     * Deletes the file at the first registered path for the content id, then every row with that
     * id. If that path is not a regular file, neither the file nor the rows are removed.
     */
    public static void unRegisterAndDeleteFileByContentId(String contentId, Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(ContentProvider.URI, new String[]{"path"}, "MTS_contentID=? ", new String[]{contentId}, null);
        if (c != null && c.moveToFirst()) {
            File aFile = new File(c.getString(0));
            if (aFile.isFile()) {
                aFile.delete();
                cr.delete(ContentProvider.URI, "MTS_contentID=? ", new String[]{contentId});
            }
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Deletes only the file at the first registered path and keeps the provider rows.
     */
    public static void deleteFileByContentId(String contentId, Context context) {
        Cursor c = context.getContentResolver().query(ContentProvider.URI, new String[]{"path"}, "MTS_contentID=? ", new String[]{contentId}, null);
        if (c.moveToFirst()) {
            File aFile = new File(c.getString(0));
            if (aFile.isFile()) {
                aFile.delete();
            }
        }
        c.close();
    }

    /**
     * Removes every component row of the pack and then the pack's own row in the packs table; the
     * counts are only logged.
     */
    public static void unRegisterPack(String packId, Context context) {
        ContentResolver cr = context.getContentResolver();
        int componentsDeleted = cr.delete(ContentProvider.URI, "packId=?", new String[]{packId});
        int packsDeleted = cr.delete(ContentProvider.URI_PACKS, "id=?", new String[]{packId});
        if (log.isDebugLoggable()) {
            log.d("unRegisterPack(): packId = " + packId + "; removed " + packsDeleted + " pack row(s) and " + componentsDeleted + " component row(s).");
        }
    }

    /**
     * Returns the content ids of every row with the given item type, for example 6 for bookmarks,
     * in cursor order with duplicates kept.
     */
    public static ArrayList<String> getContentIdByType(int type, Context context) {
        ArrayList<String> list = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(ContentProvider.URI, new String[]{"MTS_contentID"}, "itemType=?", new String[]{"" + type}, null);
        if (c.moveToFirst()) {
            do {
                list.add(c.getString(0));
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }

    /**
     * Sends the update-status broadcast with the message and a percentage. The overload below
     * leaves the percent extra out, so receivers see no progress value for those messages.
     */
    public static void broadcastUpdateStatus(String statusMessage, int percent, Context context) {
        log.d("broadcastUpdateStatus() percent:" + percent);
        Intent i = new Intent("com.evdaro.w.installer.ACTION_UPDATE_STATUS");
        i.putExtra("com.evdaro.w.installer.EXTRA_STATUS", statusMessage);
        i.putExtra("com.evdaro.w.installer.EXTRA_STATUS_PERCENT", percent);
        log.v("CallSendBroadcast", i);
        context.sendBroadcast(i);
    }

    public static void broadcastUpdateStatus(String statusMessage, Context context) {
        Intent i = new Intent("com.evdaro.w.installer.ACTION_UPDATE_STATUS");
        i.putExtra("com.evdaro.w.installer.EXTRA_STATUS", statusMessage);
        log.v("CallSendBroadcast", i);
        context.sendBroadcast(i);
    }

    /** Tells the listeners that a pack install is about to start. */
    public static void sendPackInstallWillBegin() {
        Intent i = new Intent("com.evdaro.w.installer.ACTION_PACK_INSTALL_WILL_BEGIN");
        log.v("CallSendBroadcast", i);
        Util.getApplication().sendBroadcast(i);
    }

    private static void broadcastConfiguringHomescreen(Context context) {
        Intent i = new Intent("com.evdaro.w.installer.ACTION_CONFIGURING_HOMESCREEN");
        log.v("CallSendBroadcast", i);
        context.sendBroadcast(i);
    }

    /**
     * Launches the home app recorded for the pack by setPreferredActivities, or the launcher
     * strategy's component when none was recorded. When the pack locks the app UI, the activity
     * stack is cleared afterwards.
     */
    public static void handleBHSInstall(ServicePackMts newPack) {
        ComponentName componentName = HomeAppHelper.instance().retrievePackHomeAppInfo(newPack.getId());
        if (componentName == null) {
            componentName = WInstallerApp.getLauncherStrategy().getComponentName();
        }
        if (componentName != null && log.isDebugLoggable()) {
            log.d("Starting component = " + componentName.toString());
        }
        Util.startHomeApp(componentName);
        if (newPack.getLockAppUi()) {
            Util.removeAllStack();
        }
    }

    /**
     * Calls the hidden PackageManager installPackage method by reflection. Returns true only if
     * the call returned normally. Returns false, after logging, when the method is absent,
     * inaccessible or throws, with any exception from inside the method arriving wrapped in
     * InvocationTargetException.
     */
    public static boolean installPackage(PackageManager manager, Uri packageUri, IPackageInstallObserver observer, int flags, String installerPackageName) {
        try {
            manager.getClass().getMethod("installPackage", Uri.class, IPackageInstallObserver.class, int.class, String.class).invoke(manager, packageUri, observer, flags, installerPackageName);
            return true;
        } catch (NoSuchMethodException e) {
            log.w("installPackage():  PackageManager#installPackage NoSuchMethodException: ", e);
            return false;
        } catch (IllegalArgumentException e2) {
            log.w("installPackage():  PackageManager#installPackage IllegalArgumentException: ", e2);
            return false;
        } catch (IllegalAccessException e3) {
            log.w("installPackage():  PackageManager#installPackage IllegalAccessException: ", e3);
            return false;
        } catch (InvocationTargetException e4) {
            log.w("installPackage():  PackageManager#installPackage InvocationTargetException: ", e4);
            return false;
        } catch (Throwable e5) {
            log.w("installPackage():  PackageManager#installPackage Error: ", e5);
            return false;
        }
    }

    /**
     * Calls the hidden deletePackage method by reflection with flags 0, returning true only if the
     * call returned normally and false after logging on any failure.
     */
    public static boolean deletePackage(PackageManager manager, String packageName, IPackageDeleteObserver observer) {
        try {
            manager.getClass().getMethod("deletePackage", String.class, IPackageDeleteObserver.class, int.class).invoke(manager, packageName, observer, 0);
            return true;
        } catch (NoSuchMethodException e) {
            log.w("deletePackage():  PackageManager#deletePackage NoSuchMethodException: ", e);
            return false;
        } catch (IllegalArgumentException e2) {
            log.w("deletePackage():  PackageManager#deletePackage IllegalArgumentException: ", e2);
            return false;
        } catch (IllegalAccessException e3) {
            log.w("deletePackage():  PackageManager#deletePackage IllegalAccessException: ", e3);
            return false;
        } catch (InvocationTargetException e4) {
            log.w("deletePackage():  PackageManager#deletePackage InvocationTargetException: ", e4);
            return false;
        } catch (Throwable e5) {
            log.w("deletePackage():  PackageManager#deletePackage Error: ", e5);
            return false;
        }
    }

    /**
     * First step of the install chain. It clears the shared session fields and abandons every
     * session this app still owns. A SecurityException reports status 1, PackageInstaller's
     * generic failure, to the installer service and makes the chain stop, though the remaining
     * sessions are still tried.
     */
    private static boolean checkAndAbandonOldSessions(Context a_context, PackageManager a_PM, String aPackageName) {
        boolean ret = true;
        log.d("checkAndAbandonOldSessions():");
        mSessionId = 0;
        mSession = null;
        PackageInstaller packageInstaller = a_PM.getPackageInstaller();
        List<PackageInstaller.SessionInfo> list = packageInstaller.getMySessions();
        if (list.size() > 0) {
            for (PackageInstaller.SessionInfo sessionInfo : list) {
                log.d("MySession id:" + sessionInfo.getSessionId() + " target pkg name:" + sessionInfo.getAppPackageName() + " progress:" + sessionInfo.getProgress() + " isActive:" + sessionInfo.isActive());
                try {
                    packageInstaller.abandonSession(sessionInfo.getSessionId());
                } catch (SecurityException e) {
                    log.w("checkAndAbandonOldSessions Error: ", e);
                    installError(a_context, 1, aPackageName);
                    ret = false;
                }
            }
        }
        log.d("checkAndAbandonOldSessions() ret:" + ret);
        return ret;
    }

    /**
     * Creates a full-install session (mode 1) whose originating URI is the package file, and
     * stores its id. An IOException whose message mentions enough space is reported as status 6,
     * PackageInstaller's storage failure; any other is reported as status 1.
     */
    private static boolean createSession(Context a_context, PackageManager a_PM, Uri aUri, String aPackageName) {
        boolean ret = true;
        log.d("createSession():");
        PackageInstaller packageInstaller = a_PM.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(1);
        params.setOriginatingUri(aUri);
        try {
            mSessionId = packageInstaller.createSession(params);
        } catch (IOException e) {
            log.w("createSession Error: ", e);
            if (e.getMessage().contains("enough space")) {
                installError(a_context, 6, aPackageName);
            } else {
                installError(a_context, 1, aPackageName);
            }
            ret = false;
        }
        log.d("createSession() ret:" + ret);
        return ret;
    }

    /**
     * Opens the session whose id createSession stored, so it must run after that step succeeds.
     */
    private static boolean openSession(Context a_context, PackageManager a_PM, String aPackageName) {
        boolean ret = true;
        log.d("openSession():");
        try {
            mSession = a_PM.getPackageInstaller().openSession(mSessionId);
        } catch (IOException e) {
            log.w("createSession Error: ", e);
            installError(a_context, 1, aPackageName);
            ret = false;
        }
        log.d("openSession() ret:" + ret);
        return ret;
    }

    /**
     * Streams the APK into the session in 1 MB chunks under the package name, declaring the file
     * length as the size. fsync makes the platform persist the bytes before commit. Failures are
     * reported as storage or generic failures, as in createSession.
     */
    private static boolean writeApk(Context a_context, String aFilePath, String aPackageName) {
        log.d("writeApk() filePath:" + aFilePath + " aPackageName:" + aPackageName);
        boolean succeeded = true;
        OutputStream out = null;
        InputStream in = null;
        File srcFile = new File(aFilePath);
        try {
            out = mSession.openWrite(aPackageName, 0L, srcFile.length());
            in = new FileInputStream(srcFile);
            byte[] buffer = new byte[1048576];
            while (true) {
                int size = in.read(buffer);
                if (size <= 0) {
                    break;
                }
                out.write(buffer, 0, size);
            }
            mSession.fsync(out);
        } catch (IOException e) {
            succeeded = false;
            log.w("writeApk IOException: ", e);
            if (e.getMessage().contains("enough space")) {
                installError(a_context, 6, aPackageName);
            } else {
                installError(a_context, 1, aPackageName);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.w("writeApk InputStream closeError: ", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    log.w("writeApk OutputStream closeError: ", e);
                }
            }
        }
        log.d("writeApk() finished ret:" + succeeded);
        return succeeded;
    }

    /**
     * Commits the session. The platform later reports the outcome by starting
     * MtsPackInstallerService through the pending intent carrying the shared action, so this
     * method returns before the install finishes.
     */
    private static boolean commit(Context a_context, String aPackageName) {
        boolean ret = true;
        log.d("commit() :");
        Intent intent = new Intent();
        intent.setClass(a_context, MtsPackInstallerService.class);
        intent.setAction(ACTION_CALL_FROM_INTENT_SENDER);
        PendingIntent sender = PendingIntent.getService(a_context, 0, intent, 0);
        try {
            mSession.commit(sender.getIntentSender());
        } catch (SecurityException e) {
            log.w("commit Error: ", e);
            installError(a_context, 1, aPackageName);
            ret = false;
        }
        log.d("commit() ret:" + ret);
        return ret;
    }

    /**
     * Reports a failure in the same form the platform uses for session results, with its standard
     * status and package-name extras, so the service handles both alike.
     */
    private static void installError(Context a_context, int status, String aPackageName) {
        Intent intent = new Intent();
        intent.setClass(a_context, MtsPackInstallerService.class);
        intent.setAction(ACTION_CALL_FROM_INTENT_SENDER);
        intent.putExtra("android.content.pm.extra.STATUS", status);
        intent.putExtra("android.content.pm.extra.PACKAGE_NAME", aPackageName);
        a_context.startService(intent);
    }

    /**
     * Runs the session steps in order, each only if the one before succeeded, with the package
     * name taken from the parsed archive. A session that was opened is then abandoned unless
     * commit succeeded, and closed in every case.
     */
    public static void installPackage(PackageManager a_PM, Uri aUri, String aFilePath) {
        Context a_context = Util.getApplication();
        PackageInfo packageInfo = a_PM.getPackageArchiveInfo(aFilePath, PackageManager.GET_ACTIVITIES);
        boolean committed = false;
        if (checkAndAbandonOldSessions(a_context, a_PM, packageInfo.packageName) && createSession(a_context, a_PM, aUri, packageInfo.packageName) && openSession(a_context, a_PM, packageInfo.packageName) && writeApk(a_context, aFilePath, packageInfo.packageName)) {
            committed = commit(a_context, packageInfo.packageName);
        }
        if (mSession != null) {
            if (!committed) {
                mSession.abandon();
            }
            mSession.close();
        }
    }

    /**
     * Integer codes for install and delete results and the replace-existing install flag, kept as
     * plain constants.
     */
    public static class PackageManagerValues {
        public static final int DELETE_SUCCEEDED = 1;
        public static final int INSTALL_FAILED_ALREADY_EXISTS = -1;
        public static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = -4;
        public static final int INSTALL_FAILED_INVALID_URI = -3;
        public static final int INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES = -104;
        public static final int INSTALL_REPLACE_EXISTING = 2;
        public static final int INSTALL_SUCCEEDED = 1;
    }
}
