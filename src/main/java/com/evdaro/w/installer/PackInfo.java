/*
 * Holds the descriptive metadata of an installable pack and moves it between several stores
 * through static helpers. parsePackDetails builds an instance from a pack-info XML entry and the
 * icon entries of a jar. savePackDetails replaces the pack's row in the table behind
 * ContentProvider.URI_PACKS, and loadPackDetails, loadAllPackDetails and the two icon loaders read
 * those rows back. Separately, saveActivePackInfo records one pack as active in the default shared
 * preferences and a private file, and getActivePackInfo restores a reduced copy from those
 * preferences. Other helpers query the packs table for installed packs and add or remove a pack's
 * rows in the favorites table.
 */
package com.evdaro.w.installer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.launcher.DesktopModelBuilder;
import com.evdaro.w.installer.launcher.model.DesktopItem;
import com.evdaro.w.installer.psi.PsiContentManager;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.util.Util;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Public fields are filled directly by the static loaders; defaultPack, locked, the OEM launcher
 * parts and extras are private and reached through accessors or only from inside this class.
 */
public class PackInfo implements Serializable {
    private static Logger log = Logger.getLogger(PackInfo.class);

    /**
     * Preference keys written by saveActivePackInfo and read back by getActivePackInfo; each must
     * be read with the getter matching the type noted beside it, or SharedPreferences throws
     * ClassCastException.
     */
    private static final String PACK_ID = "packId";              // java.lang.String
    private static final String PACK_NAME = "packName";            // java.lang.String
    private static final String PACK_VERSION = "packVersion";         // java.lang.String
    private static final String PACK_VERSION_CODE = "packVersionCode";     // int
    private static final String PACK_PSI_ID = "packPsiId";             // java.lang.String
    private static final String ACTIVATION_TIME = "activationTime";        // long
    private static final String IS_NEW_INSTALL = "isNewInstall";         // boolean

    /**
     * Also preference keys, stored as booleans; they share names with the isDefault and isLocked
     * columns of the packs table, but the preferences hold a separate copy for the active pack
     * only.
     */
    private static final String IS_DEFAULT = "isDefault";
    private static final String IS_LOCKED = "isLocked";


    /**
     * Pack identifier: the lookup key for the id column of the packs table and the text written to
     * the pack file.
     */
    public String id;
    /**
     * Never assigned directly in this class; Util.setPackNamespacePrefix is handed the whole
     * object after each parse or load.
     */
    public String namespacePrefix;
    public String psiId;
    public String name;
    public String description;
    public String author;

    public String version;
    /**
     * Stays 0 when the parsed XML has no valid code attribute, and reads as -1 from preferences
     * when the key is absent.
     */
    public int versionCode;

    /**
     * Raw image bytes copied from the pack jar or the icon blob column; loadAllPackDetails leaves
     * both icon arrays null because it does not project those columns.
     */
    public byte[] iconBytes = null;
    public byte[] switcherIconBytes = null;
    public int oemIconResource;

    public String contactEmail;
    public String contactPhone;
    public String contactUrl;
    public String detailsIntent;
    public String installIntent;

    public String srcUrl;

    public int downloadPercent;
    public boolean notReady;

    /**
     * Persisted as 1 or 0 in the isDefault column and as a boolean preference;
     * isDefaultPackInstalled queries the column form.
     */
    private boolean defaultPack;

    private boolean locked;

    /**
     * Kept as two strings rather than a ComponentName; getOemLauncher rebuilds a component only
     * when both are set.
     */
    private String oemLauncherPkg;
    private String oemLauncherClass;

    /**
     * Only filled by getActivePackInfo; saveActivePackInfo takes the flag as a parameter instead
     * of reading this field.
     */
    public boolean newInstall;

    /**
     * Millisecond timestamp taken when saveActivePackInfo runs, not a value from the pack itself;
     * 0 when nothing was stored.
     */
    public long activationTime;

    /**
     * Opaque blob copied between the extras column and this field; no method here interprets its
     * contents.
     */
    private byte[] extras;

    /**
     * Row key of the packs table, package-private and 0 for objects built by parsing; loadPackIcon
     * and loadPackSwitcherIcon take this kind of key appended to the URI, not the string id.
     */
    int _id;

    /**
     * Rebuilds the active pack from preferences and returns null when no packId was saved, so
     * callers must test for null. Only the fields that saveActivePackInfo writes come back; icons,
     * description, author and contacts stay null.
     */
    public static PackInfo getActivePackInfo(Context context) {
        PackInfo result = null;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String packId = sp.getString(PACK_ID, null);

        if (packId != null) {
            result = new PackInfo();
            result.id = packId;
            result.name = sp.getString(PACK_NAME, null);
            result.version = sp.getString(PACK_VERSION, null);
            result.versionCode = sp.getInt(PACK_VERSION_CODE, -1);
            result.psiId = sp.getString(PACK_PSI_ID, null);
            result.activationTime = sp.getLong(ACTIVATION_TIME, 0);
            result.newInstall = sp.getBoolean(IS_NEW_INSTALL, false);
            result.setDefaultPack(sp.getBoolean(IS_DEFAULT, false));
            result.setLocked(sp.getBoolean(IS_LOCKED, false));
        }

        return result;
    }

    @Override
    public String toString() {
        // Used in log output; shows only identity and version fields, never the icon byte arrays.
        return "PackInfo:id[" + id + "] name[" + name + "] version[" + version
                + "] versionCode[" + versionCode + "]";
    }

    /**
     * Records pi as the active pack in two places: the default preferences, which
     * getActivePackInfo reads, and a private file named pack that holds just the id. pi must be
     * non-null; a null id only fails at the file write, where the exception is caught and logged.
     */
    public static void saveActivePackInfo(Context context, PackInfo pi, boolean newInstall) {
        log.d("saveActivePackInfo(): Recording installed packId = " + pi.id);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously before the file is touched, so the preferences are in place
        // even if the file write fails. The activation time is the current clock, not
        // pi.activationTime.
        sp.edit()
                .putString(PACK_ID, pi.id)
                .putString(PACK_NAME, pi.name)
                .putString(PACK_VERSION, pi.version)
                .putInt(PACK_VERSION_CODE, pi.versionCode)
                .putString(PACK_PSI_ID, pi.psiId)
                .putLong(ACTIVATION_TIME, System.currentTimeMillis())
                .putBoolean(IS_NEW_INSTALL, newInstall)
                .putBoolean(IS_DEFAULT, pi.isDefaultPack())
                .putBoolean(IS_LOCKED, pi.isLocked())
                .commit();

        // write packId out to "pack" file
        try {
            // Opened without append, so it replaces any earlier pack file; failures are only
            // logged and never reported to the caller.
            FileOutputStream fos = context
                    .openFileOutput("pack", Context.MODE_WORLD_READABLE);
            // getBytes encodes the id with the platform default charset.
            fos.write(pi.id.getBytes());
            fos.flush();
            fos.close();
        }
        catch (Exception ex) {
            log.e("Error writing the pack file", ex);
        }
    }

    /**
     * Reads the XML entry named packInfoEntryName from the jar and fills a PackInfo from the
     * direct children of the first pack-info element, resolving icon paths to entries of the same
     * jar and copying their bytes. Returns null when the entry or the element is missing or when
     * any exception occurs; psiId, srcUrl and the flags are not in the XML and are left for the
     * caller.
     */
    public static PackInfo parsePackDetails(JarFile jarFile, String packInfoEntryName) {
        PackInfo result = null;
        try {
            // Built before the entry check but returned only once a pack-info element is found, so
            // a half-filled object never escapes on the missing-element path.
            PackInfo pi = new PackInfo();

            JarEntry manifest = jarFile.getJarEntry(packInfoEntryName);
            if (manifest != null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Do not expand entity references from the pack's XML
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                InputStream in = jarFile.getInputStream(manifest);
                Document xmlDoc;
                // The stream is closed whether or not parsing succeeds; a parse failure then
                // reaches the outer catch and yields null.
                try {
                    xmlDoc = builder.parse(in);
                }
                finally {
                    in.close();
                }

                // getElementsByTagName searches the whole document; only the first match is used
                // and later pack-info elements are ignored.
                NodeList packList = xmlDoc.getElementsByTagName("pack-info");
                if (packList.getLength() > 0) {
                    Element packElement = (Element)packList.item(0);
                    NodeList children = packElement.getChildNodes();

                    Node node;
                    // Only element children are handled, so whitespace text and comments between
                    // tags are skipped; a repeated element overwrites the value read earlier.
                    for (int i=0; i<children.getLength(); i++) {
                        node = children.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element childElement = (Element)node;

                            String nodeName = node.getNodeName();

                            String nodeValue = null;
                            try {
                                // The value is the trimmed first child only. An element with no
                                // children makes getFirstChild return null, and the resulting
                                // NullPointerException is turned into a skip by the catch below.
                                nodeValue = node.getFirstChild().getNodeValue().trim();
                            }
                            catch (Exception ex) {
                                // Ignore empty nodes
                                log.d("Ignoring empty node: " + nodeName);
                                continue;
                            }

                            // nodeValue is a path inside the same jar; a missing entry or null
                            // bytes only logs a warning and leaves iconBytes null.
                            if ("icon".equals(nodeName)) {
                                // Load the icon bytes and save it
                                JarEntry iconEntry = jarFile.getJarEntry(nodeValue);
                                if (iconEntry != null) {
                                    // The exact-name lookup must succeed first; only then may
                                    // findBestResourceMatch swap in another entry of the jar
                                    // before its bytes are read.
                                    iconEntry = Util.findBestResourceMatch(jarFile, iconEntry);
                                    byte[] iconBytes = Util.readBytesFromJar(jarFile, iconEntry);
                                    if (iconBytes != null) {
                                        pi.iconBytes = iconBytes;
                                    }
                                    else {
                                        log.w("Icon file not found in pack: " + nodeValue);
                                    }
                                }
                                else {
                                    log.w("Icon file not found in pack: " + nodeValue);
                                }
                            }
                            else if ("icon-switcher".equals(nodeName)) {
                                // Load the icon switcher bytes and save it
                                JarEntry iconSwitcherEntry = jarFile.getJarEntry(nodeValue);
                                // Same steps as the icon branch, but the result goes to
                                // switcherIconBytes.
                                if (iconSwitcherEntry != null) {
                                    iconSwitcherEntry = Util.findBestResourceMatch(jarFile, iconSwitcherEntry);
                                    byte[] iconSwitcherBytes = Util.readBytesFromJar(jarFile, iconSwitcherEntry);
                                    if (iconSwitcherBytes != null) {
                                        log.w("Icon-switcher file was found in pack: " + nodeValue);
                                        pi.switcherIconBytes = iconSwitcherBytes;
                                    }
                                    else {
                                        log.w("Icon-switcher file not found in pack: " + nodeValue);
                                    }
                                }
                                else {
                                    log.w("Icon-switcher file not found in pack: " + nodeValue);
                                }
                            }
                            else if ("id".equals(nodeName)) {
                                // Plain text elements such as id, name, description and author are
                                // copied as trimmed strings.
                                pi.id = nodeValue;
                            }
                            else if ("name".equals(nodeName)) {
                                pi.name = nodeValue;
                            }
                            else if ("description".equals(nodeName)) {
                                pi.description = nodeValue;
                            }
                            else if ("author".equals(nodeName)) {
                                pi.author = nodeValue;
                            }
                            else if ("version".equals(nodeName)) {
                                pi.version = nodeValue;

                                try {
                                    // The numeric code comes from the code attribute, e.g.
                                    // <version code="12">1.2</version> gives version 1.2 and
                                    // versionCode 12. A missing attribute returns an empty string,
                                    // which fails parseInt and leaves versionCode at 0.
                                    pi.versionCode = Integer.parseInt(childElement.getAttribute("code"));
                                }
                                catch (NumberFormatException nfe) {
                                    log.w("Invalid versoin code " + childElement.getAttribute("code"));
                                }
                            }
                            else if ("contact".equals(nodeName)) {
                                // contact holds nested email, url and phone elements, read with
                                // the same first-child rule; other names are ignored, and nodeName
                                // and nodeValue are reused as loop variables.
                                NodeList contactNodes = node.getChildNodes();

                                Node contactNode;
                                for (int j=0; j<contactNodes.getLength(); j++) {
                                    contactNode = contactNodes.item(j);
                                    if (contactNode.getNodeType() == Node.ELEMENT_NODE) {
                                        nodeValue = null;
                                        try {
                                            nodeValue = contactNode.getFirstChild().getNodeValue().trim();
                                        }
                                        catch (Exception ex) {
                                            // A nested contact element without text is skipped
                                            // silently, unlike the top-level case, which logs.
                                            continue;
                                        }

                                        nodeName = contactNode.getNodeName();
                                        if ("email".equals(nodeName)) {
                                            pi.contactEmail = nodeValue;
                                        }
                                        else if ("url".equals(nodeName)) {
                                            pi.contactUrl = nodeValue;
                                        }
                                        else if ("phone".equals(nodeName)) {
                                            pi.contactPhone = nodeValue;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Detect the namespace of the pack
                    Util.setPackNamespacePrefix(pi);

                    // Reached whenever pack-info exists, even if none of its children matched, so
                    // the result may still have a null id.
                    result = pi;
                }
            }
            else {
                log.e("Could not find the pack-info.xml in the SPK. entryName: " + packInfoEntryName);
            }
        }
        catch(Exception ex) {
            // Any jar read or XML error, including a malformed document, ends here and makes the
            // method return null.
            log.e("Error saving pack details", ex);
        }
        return result;
    }

    /**
     * Makes pi the single packs row for its id by deleting any rows with that id and then
     * inserting; returns the new row's Uri, or null on any exception. The delete and insert are
     * separate calls, so a failed insert leaves the pack with no row.
     */
    public static Uri savePackDetails(Context context, PackInfo pi) {
        Uri result = null;
        try {
            log.d("Saving pack details...");

            ContentValues cv = new ContentValues();
            // Column names here must match the projections of the load methods; isDefault and
            // isLocked are stored as 1 or 0, and the loaders compare against 1.
            cv.put("icon", pi.iconBytes);
            cv.put("swIcon", pi.switcherIconBytes);
            cv.put("id", pi.id);
            cv.put("psiId", pi.psiId);
            cv.put("name", pi.name);
            cv.put("descr", pi.description);
            cv.put("author", pi.author);
            cv.put("contEmail", pi.contactEmail);
            cv.put("contUrl", pi.contactUrl);
            cv.put("contPhone", pi.contactPhone);
            cv.put("verName", pi.version);
            cv.put("verCode", pi.versionCode);
            cv.put("srcUrl", pi.srcUrl);
            cv.put("isDefault", pi.isDefaultPack() ? 1 : 0);
            cv.put("isLocked", pi.isLocked() ? 1 : 0);
            cv.put("extras", pi.extras);

            ContentResolver contentResolver = context.getContentResolver();

            // Delete the current record for this pack id before inserting
            contentResolver.delete(ContentProvider.URI_PACKS, "id=?", new String[] { pi.id });

            // Save the pack details record
            result = contentResolver.insert(ContentProvider.URI_PACKS, cv);
        }
        catch (Exception ex) {
            log.e("Error saving pack details", ex);
        }
        return result;
    }

    /**
     * True when at least one packs row has this psiId; only moveToFirst is checked, so duplicate
     * rows make no difference. Query exceptions are not caught and reach the caller, though the
     * cursor is still closed.
     */
    public static boolean isPSIPackInstalled(Context context, String psiId) {
        boolean result = false;
        String[] projection = { "id" };
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(ContentProvider.URI_PACKS, projection,
                    "psiId = ?", new String[] { String.valueOf(psiId) }, null);
            if (cursor.moveToFirst()) {
                result = true;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Reads the first packs row whose id equals packId, including both icon blobs and extras, or
     * returns null when no row matches. Columns are found by name, so projection order does not
     * matter, but each name read below must appear in the projection.
     */
    public static PackInfo loadPackDetails(Context context, String packId) {
        PackInfo result = null;
        String[] projection = {
                "_id", "id", "psiId",
                "author", "name", "descr",
                "verName", "verCode",
                "contEmail", "contPhone",
                "contUrl", "icon", "swIcon",
                "srcUrl", "isDefault",
                "isLocked", "extras"
        };
        Cursor packsCursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();

            packsCursor = contentResolver.query(ContentProvider.URI_PACKS,
                    projection,
                    "id=?",
                    new String[] {
                            packId
                    },
                    null);

            // If several rows share the id, only the first is used; savePackDetails deletes before
            // inserting to keep one row per id.
            if (packsCursor.moveToFirst()) {
                result = new PackInfo();
                result._id = packsCursor.getInt(packsCursor.getColumnIndex("_id"));
                result.id = packsCursor
                        .getString(packsCursor.getColumnIndex("id"));
                result.psiId = packsCursor.getString(packsCursor
                        .getColumnIndex("psiId"));
                result.author = packsCursor.getString(packsCursor
                        .getColumnIndex("author"));
                result.name = packsCursor.getString(packsCursor
                        .getColumnIndex("name"));
                result.description = packsCursor.getString(packsCursor
                        .getColumnIndex("descr"));
                result.version = packsCursor.getString(packsCursor
                        .getColumnIndex("verName"));
                result.versionCode = packsCursor.getInt(packsCursor
                        .getColumnIndex("verCode"));
                result.iconBytes = packsCursor.getBlob(packsCursor
                        .getColumnIndex("icon"));
                result.switcherIconBytes = packsCursor.getBlob(packsCursor
                        .getColumnIndex("swIcon"));
                result.contactEmail = packsCursor.getString(packsCursor
                        .getColumnIndex("contEmail"));
                result.contactPhone = packsCursor.getString(packsCursor
                        .getColumnIndex("contPhone"));
                result.contactUrl = packsCursor.getString(packsCursor
                        .getColumnIndex("contUrl"));
                result.srcUrl = packsCursor.getString(packsCursor
                        .getColumnIndex("srcUrl"));
                // Any stored value other than 1 gives false, matching the 1 or 0 written by
                // savePackDetails.
                result.setDefaultPack(packsCursor.getInt(packsCursor
                        .getColumnIndex("isDefault")) == 1);
                result.setLocked(packsCursor.getInt(packsCursor
                        .getColumnIndex("isLocked")) == 1);
                result.extras = packsCursor.getBlob(packsCursor
                        .getColumnIndex("extras"));

                // Fix the namespace of the pack
                Util.setPackNamespacePrefix(result);
            }
            else {
                log.d("loadPackDetails(): Found NO results for id = " + packId);
            }
        }
        finally {
            if (packsCursor != null) {
                packsCursor.close();
            }
        }

        // Set the psi id
        if (result != null && result.srcUrl != null
                && result.srcUrl.startsWith("psi://content/")) {
            result.psiId = result.srcUrl.substring("psi://content/".length());
        }

        return result;
    }

    /**
     * Returns every packs row with a positive _id, ordered by name, as a list that is empty rather
     * than null when there are none. Icons are not in the projection, so iconBytes and
     * switcherIconBytes stay null; loadPackIcon with the _id fetches them.
     */
    public static ArrayList<PackInfo> loadAllPackDetails(Context context) {
        ArrayList<PackInfo> result = new ArrayList<PackInfo>();
        String[] projection = {
                "_id", "id", "psiId",
                "author", "name", "descr",
                "verName", "verCode",
                "contEmail", "contPhone",
                "contUrl",
                "srcUrl", "isDefault",
                "isLocked", "extras"
        };
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(ContentProvider.URI_PACKS, projection,
                    "_id > 0", null, "name");
            if (cursor.moveToFirst()) {
                // Column indexes are resolved once, before the loop, and reused for every row.
                int idxKey = cursor.getColumnIndex("_id");
                int idxId = cursor.getColumnIndex("id");
                int idxPsiId = cursor.getColumnIndex("psiId");
                int idxAuthor = cursor.getColumnIndex("author");
                int idxName = cursor.getColumnIndex("name");
                int idxDesc = cursor.getColumnIndex("descr");
                int idxVersion = cursor.getColumnIndex("verName");
                int idxVCode = cursor.getColumnIndex("verCode");
                int idxContEmail = cursor.getColumnIndex("contEmail");
                int idxContPhone = cursor.getColumnIndex("contPhone");
                int idxContUrl = cursor.getColumnIndex("contUrl");
                int idxSrcUrl = cursor.getColumnIndex("srcUrl");
                int idxDefault = cursor.getColumnIndex("isDefault");
                int idxLocked = cursor.getColumnIndex("isLocked");
                int idxExtras = cursor.getColumnIndex("extras");

                // A do-while is needed because moveToFirst already placed the cursor on the first
                // row; starting with moveToNext would drop that row.
                do {
                    PackInfo packInfo = new PackInfo();

                    packInfo._id = cursor.getInt(idxKey);
                    packInfo.id = cursor.getString(idxId);
                    packInfo.psiId = cursor.getString(idxPsiId);
                    packInfo.author = cursor.getString(idxAuthor);
                    packInfo.name = cursor.getString(idxName);
                    packInfo.description = cursor.getString(idxDesc);
                    packInfo.version = cursor.getString(idxVersion);
                    packInfo.versionCode = cursor.getInt(idxVCode);
                    packInfo.contactEmail = cursor.getString(idxContEmail);
                    packInfo.contactPhone = cursor.getString(idxContPhone);
                    packInfo.contactUrl = cursor.getString(idxContUrl);
                    packInfo.srcUrl = cursor.getString(idxSrcUrl);
                    packInfo.setDefaultPack(cursor.getInt(idxDefault) == 1);
                    packInfo.setLocked(cursor.getInt(idxLocked) == 1);
                    packInfo.extras = cursor.getBlob(idxExtras);

                    // Fix the namespace of the pack
                    Util.setPackNamespacePrefix(packInfo);

                    result.add(packInfo);
                }
                while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Lists the id column of every row with a positive _id, sorted by id. Unlike the loaders,
     * exceptions are caught and logged, so a failed query yields an empty or partial list instead
     * of throwing.
     */
    public static ArrayList<String> retrieveAllPackIds(Context context) {
        log.d("retrieveAllPackIds()");

        ArrayList<String> result = new ArrayList<String>();
        String[] projection = { "id" };
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(ContentProvider.URI_PACKS,
                                            projection,
                                            "_id > 0",
                                            null,
                                            "id");
            if (cursor.moveToFirst()) {
                int idxId = cursor.getColumnIndex("id");
                do {
                    result.add(cursor.getString(idxId));
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception ex) {
            log.w("retrieveAllPackIds()", ex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Removes every packs row with this id and only logs errors; favorites rows are not touched
     * here, removeFavoritesByPackId handles them.
     */
    public static void deletePackId(Context context, String packId) {
        String where = "id = ?";
        String[] whereArgs = { packId };
        try {
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.delete(ContentProvider.URI_PACKS, where, whereArgs);
            log.d("deletePackId(): PackId removed from " + ContentProvider.URI_PACKS + " = " + packId);

        }
        catch (Exception ex) {
            log.w("deletePackId(): Error removing packId from " + ContentProvider.URI_PACKS + " = " + packId, ex);
        }
    }

    /**
     * Deletes the favorites rows whose packId column matches; the count is logged from the finally
     * block, so 0 is reported when the delete throws.
     */
    public static void removeFavoritesByPackId(Context context, String packId) {
        log.d("removeFavoritesByPackId(): packId = " + packId);

        String where = "packId=?";
        String[] whereParams = new String[] { packId };

        int deleteCount = 0;
        try {
            ContentResolver cr = context.getContentResolver();
            deleteCount = cr.delete(ContentProvider.URI_INSTALLER_FAVORITES, where, whereParams);
        }
        catch (Exception ex) {
            log.d("removeFavoritesByPackId(): ", ex);
        }
        finally {
            log.d("removeFavoritesByPackId(): Removed " + deleteCount + " rows.");
        }
    }

    /**
     * Converts the items to ContentValues through DesktopModelBuilder, tagged with packId, and
     * inserts them one by one into the favorites table. Nothing is removed first, so replacing a
     * pack's favorites requires removeFavoritesByPackId before this call.
     */
    public static void addDesktopItemsToFavorites(Context context, String packId, List<DesktopItem> itemList) {
        // The per-item dump runs only when debug logging is enabled, so its toStringLite calls
        // cost nothing otherwise.
        if (log.isLoggable(Log.DEBUG)) {
            DesktopItem item;
            for (int x=0; x<itemList.size(); x++) {
                item = itemList.get(x);
                log.d("addDesktopItemsToFavorits(): [" + x + "] " + item.toStringLite());
            }
        }

        List<ContentValues> desktopItemCVs = DesktopModelBuilder.convertToCVForDB(itemList, packId);

        // A null conversion result skips inserting; each insert is a separate call and exceptions
        // are not caught, so a failure partway leaves the earlier rows in place.
        if (desktopItemCVs != null) {
            log.d("addDesktopItemsToFavorits(): Saving Favorites. " + desktopItemCVs.size());

            ContentResolver cr = context.getContentResolver();
            for (ContentValues cv : desktopItemCVs) {
                cr.insert(ContentProvider.URI_INSTALLER_FAVORITES, cv);
            }
        }
    }

    /**
     * True when any packs row has isDefault = 1, the value savePackDetails writes for a pack whose
     * default flag is set.
     */
    public static boolean isDefaultPackInstalled(Context context) {
        boolean result = false;
        String[] projection = {"id"};
        Cursor packsCursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();

            packsCursor = contentResolver.query(ContentProvider.URI_PACKS,
                    projection, "isDefault = 1", null, null);

            if (packsCursor.moveToFirst()) {
                result = true;
            }
        } finally {
            if (packsCursor != null) {
                packsCursor.close();
            }
        }
        return result;
    }

    /**
     * Starts from true and only turns false when vault discovery returns exactly one pack whose id
     * has no packs row. With a null list, zero packs or several packs the answer stays true, so
     * the method signals nothing to install in those cases.
     */
    public static boolean isD2CPackInstalled(Context context) {
        boolean result = true;
        String packId = null;

        // Check if the D2C vault has a single pack to install
        ArrayList<ServicePack> packList = PsiContentManager.discoverVaultPacks();
        if (packList != null && packList.size() == 1) {
            packId = packList.get(0).getId();
            result = false;

            String[] projection = { "id" };
            Cursor cursor = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                cursor = contentResolver.query(ContentProvider.URI_PACKS, projection,
                        "id = ?", new String[] { String.valueOf(packId) }, null);
                if (cursor.moveToFirst()) {
                    result = true;
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Fetches only the swIcon blob of the row whose _id is appended to the packs URI; packId is
     * that row key, not the string id. Returns null when no row exists.
     */
    public static byte[] loadPackSwitcherIcon(Context context, long packId) {
        byte[] result = null;
        String[] projection = { "swIcon" };
        Cursor packsCursor = null;

        try {
            ContentResolver cr = context.getContentResolver();
            Uri uri = ContentUris.withAppendedId(ContentProvider.URI_PACKS, packId);
            packsCursor = cr.query(uri, projection, null, null, "name");
            if (packsCursor.moveToFirst()) {
                int idxIcon = packsCursor.getColumnIndex("swIcon");
                result = packsCursor.getBlob(idxIcon);
            }
        }
        finally {
            if (packsCursor != null) {
                packsCursor.close();
            }
        }

        return result;
    }

    /**
     * Same lookup as loadPackSwitcherIcon, but reads the icon column; a missing row gives null.
     */
    public static byte[] loadPackIcon(Context context, long packId) {
        byte[] result = null;
        String[] projection = { "icon" };
        Cursor packsCursor = null;

        try {
            ContentResolver cr = context.getContentResolver();
            Uri uri = ContentUris.withAppendedId(ContentProvider.URI_PACKS, packId);
            packsCursor = cr.query(uri, projection, null, null, "name");
            if (packsCursor.moveToFirst()) {
                int idxIcon = packsCursor.getColumnIndex("icon");
                result = packsCursor.getBlob(idxIcon);
            }
        }
        finally {
            if (packsCursor != null) {
                packsCursor.close();
            }
        }

        return result;
    }

    /**
     * Splits the component into package and class names; null clears both so getOemLauncher
     * returns null.
     */
    public void setOemLauncher(ComponentName oemLauncher) {
        if (oemLauncher == null) {
            oemLauncherPkg = null;
            oemLauncherClass = null;
        }
        else {
            this.oemLauncherPkg = oemLauncher.getPackageName();
            this.oemLauncherClass = oemLauncher.getClassName();
        }
    }

    /**
     * Builds a new ComponentName on each call, and returns null unless both parts are set.
     */
    public ComponentName getOemLauncher() {
        return (this.oemLauncherPkg != null && this.oemLauncherClass != null)
                ? new ComponentName(this.oemLauncherPkg, this.oemLauncherClass)
                : null;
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

    public void setLocked(boolean val) {
        this.locked = val;
    }
}
