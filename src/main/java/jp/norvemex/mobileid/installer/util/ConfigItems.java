/*
 * Holds named string settings gathered from four JSON sources and answers lookups by precedence: a
 * default file bundled as an app asset, an optional override file in external app storage, a user
 * file in internal storage that setValue rewrites, and a downloaded file in internal storage. One
 * shared instance is built by init(), which must run before instance(), getValue or setValue,
 * since those dereference the static instance. Downloaded items are parsed into the inactive one
 * of two maps, and the two swap roles only when that map ends up non-empty. Each item is a
 * ConfigItemGson, read and written with Gson inside a top-level "config" array.
 */
package jp.norvemex.mobileid.installer.util;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import jp.norvemex.mobileid.http.a.a.ConfigItem;
import jp.norvemex.mobileid.jv.hubble.dm.RequestManager;

/**
 * Provides access to the current set of config items.
 */
public class ConfigItems implements ConfigItem {

    private static final jp.norvemex.mobileid.a.Logger log = jp.norvemex.mobileid.a.Logger.getLogger(ConfigItems.class);

    /**
     * Used by getValueAsList and getValueSetArray with String.split, which takes a regex; a comma
     * has no special meaning there. Pieces are not trimmed one by one, so "a, b" splits into "a"
     * and " b".
     */
    private static final String VALUE_SET_DELIM = ",";

    /**
     * Names both the downloaded file in the internal files directory and the override file in the
     * external files directory; only the directory tells them apart.
     */
    private static final String CONFIG_FILE_NAME = "config.json";
    /**
     * Read through the AssetManager, so it ships inside the app and cannot be rewritten at run
     * time.
     */
    private static final String DEFAULT_CONFIG_FILE_NAME = "default_config.json";
    private static final String USER_CONFIG_FILE_NAME = "user_config.json";

    /**
     * The single shared instance; it stays null until init() runs, and every static accessor goes
     * through it.
     */
    private static ConfigItems mThisObject = null;

    /**
     * The two indices into mConfigItemMapList start as 0 and 1, and flipActiveItemLists swaps
     * them, so between them they always hold 0 and 1. Because they are static, they belong to the
     * class while the maps belong to the instance.
     */
    private static int ACTIVE_CONFIG_ITEMS = 0;
    private static int INACTIVE_CONFIG_ITEMS = 1;
    /**
     * Two maps of downloaded items: the active one answers lookups and the other is a staging area
     * that load() refills before a swap.
     */
    private ArrayList<Map<String, ConfigItemGson>> mConfigItemMapList = null;
    private Map<String, ConfigItemGson> mDefaultConfigItemMap = null;
    private Map<String, ConfigItemGson> mUserConfigItemMap = null;
    private Map<String, ConfigItemGson> mLocalOverrideConfigItemMap = null;

    /**
     * All maps start empty, so lookups before a file loads return null instead of throwing. Both
     * list slots are added here so that get(0) and get(1) are always valid.
     */
    protected ConfigItems() {
        mDefaultConfigItemMap = new HashMap<>();
        mUserConfigItemMap = new HashMap<>();
        mLocalOverrideConfigItemMap = new HashMap<>();
        mConfigItemMapList = new ArrayList<>(2);
        mConfigItemMapList.add(new HashMap<String, ConfigItemGson>());
        mConfigItemMapList.add(new HashMap<String, ConfigItemGson>());
    }

    /**
     * Creates the config items container and loads items from default item file provided in app, the local
     * override file, the user-persisted file and the downloaded file, if they exist.  Files that cannot be
     * loaded are skipped.  Finally the "init" item is persisted as true.
     *
     * @return The loaded config items.
     */
    public static ConfigItems init() {

        // A second init() reuses the existing instance and reloads its maps in place.
        if (mThisObject == null) {
            mThisObject = new ConfigItems();
        }

        // The user map must be loaded before the setValue call below, because persistUserItems
        // writes the whole user map back. Without it, user_config.json would be overwritten with
        // only the "init" item. setValue also copies from the active and default maps, so those
        // are filled first.
        instance().loadDefault();
        instance().loadLocalOverride();
        instance().loadUser();
        instance().load();

        // Stores "true" in the user map and rewrites user_config.json. Because setValue copies any
        // existing item, the metadata of a server or default "init" item is kept.
        setValue("init", true);

        return mThisObject;
    }

    /**
     * Gets a single item's value by name.
     * The local override file is always consulted.  It will always be used unless NULL.
     * However, if the override file is NULL, then the user-persisted value is leveraged but only if the
     * server would not provide an overriding value in its config file.
     * Otherwise the value in the downloaded file is used.  If that is NULL,
     * then the original value in the app-internal file is used.
     *
     * @param inName Config Item Name.
     * @return Value for the Config Item Name or null if not found.
     */
    public static String getValue(String inName) {

        // A non-null override value ends the lookup. Otherwise the precedence is worked out below.
        // For example, if server has x="5" with serverOverride "true" and user has x="7", the
        // result is "5". Without that flag it is "7". With no server or user item, it is the
        // default value.
        String localOverrideValue = instance().getLocalOverrideValue(inName);
        String retVal = localOverrideValue;
        if (localOverrideValue != null) {
            if (log.isDebugLoggable())
                log.d("getValue(): Using local override for name [" + inName + "] value [" + localOverrideValue + "]");
        } else {
            ConfigItemGson server = instance().getActiveItems().get(inName);
            if (server != null) {
                retVal = server.getValue();
                // A server item whose value is null falls back to the default map rather than
                // returning null.
                if (retVal == null) {
                    retVal = instance().getDefaultValue(inName);
                }
            } else {
                retVal = instance().getDefaultValue(inName);
            }

            ConfigItemGson user = instance().getUserItems().get(inName);
            // The user item replaces whatever was chosen above unless the server item exists and
            // its serverOverride string parses as true. A user item is consulted even when no
            // server item exists.
            if (user != null && (server == null || !server.isServerOverride())) {
                retVal = user.getValue();
                if (log.isDebugLoggable())
                    log.d("getValue(): deferring to user value: " + retVal + " for name: " + inName);
            }

            if (log.isVerboseLoggable()) {
                log.v("getValue(): name [" + inName + "] value [" + retVal + "]");

                if (retVal == null) {
                    // The whole active map is dumped to show why a name resolved to null.
                    log.v("getValue(): returning NULL: current items = " + instance().toStringLite());
                }
            }
        }
        return retVal;
    }

    public static int getValueAsInt(String inName) {
        // Throws NumberFormatException when the item is missing (null) or not a decimal integer,
        // for example "10s".
        return Integer.parseInt(getValue(inName));
    }

    public static ArrayList<String> getValueAsList(String itemName) {

        String valueStr = getValue(itemName);
        ArrayList<String> valueList = null;
        if (valueStr == null)
            return null;

        // Only the whole string is trimmed. " a,b, c " becomes "a", "b" and " c", and an empty
        // value gives a list holding one empty string. A missing item returns null, not an empty
        // list.
        String[] itemArr = valueStr.trim().split(VALUE_SET_DELIM);
        valueList = new ArrayList<String>();

        for (String item : itemArr) {
                valueList.add(item);
        }

        return valueList;
    }


    /**
     * Gets a single item's value by name and checks it is "true" ignoring case.
     *
     * @param inName Config Item Name.
     * @return True if item's value is "true" ignoring case, false otherwise.
     */
    public static boolean isTrue(String inName) {
        // A missing item gives null, which parseBoolean treats as false. "TRUE" gives true and
        // "yes" gives false.
        return Boolean.parseBoolean(getValue(inName));
    }

    /**
     * Allows the user to modify persisted values.
     * A copy of the item is taken from the active items or, failing that, the default items, or created new.
     * Its value and timestamp are updated, it is stored among the user items and all user items are
     * written to the user config file.
     *
     * @param inName
     * @param inValue
     */
    public static void setValue(String inName, boolean inValue) {
        // Stored as the string "true" or "false", which isTrue and isServerOverride parse back.
        setValue(inName, String.valueOf(inValue));
    }

    /**
     * See notes on boolean overload above.
     */
    public static void setValue(String inName, int inValue) {
        setValue(inName, String.valueOf(inValue));
    }

    /**
     * See notes on boolean overload above.
     */
    public static void setValue(String inName, String inValue) {
            // Requires init() to have run, since instance() is dereferenced directly. A server
            // item is preferred over a default one as the template, so its metadata, including
            // serverOverride, travels into the user file.
            ConfigItemGson ciG = instance().getActiveItems().get(inName);
            if (ciG == null) {
                ciG = instance().getDefaultItems().get(inName);
            }

            if (ciG == null) {
                ciG = new ConfigItemGson();
                ciG.setName(inName);
            } else {
                Gson gson = new Gson();
                // A JSON round trip makes a separate copy. Setting the value on the shared object
                // would otherwise change the active or default map entry in memory too.
                ciG = gson.fromJson(gson.toJson(ciG), ConfigItemGson.class);
            }

            ciG.setValue(inValue);

            // The stamp comes from Util.getGmtTimeInMillis() and is stored as a string, which
            // getTimestamp parses back.
            ciG.setTimestampToNow();
            if (log.isVerboseLoggable())
                log.v("setValue(): Ready to persist entry with others: " + ciG.toString());
            // A later setValue for the same name replaces this entry. The map is updated before
            // the file write, so the in-memory value stands even when persisting returns false.
            instance().getUserItems().put(inName, ciG);
            instance().persistUserItems();
    }

    /**
     * Writes every user item as {"config":[...]}, the same shape loadUser reads. Entries come out
     * in HashMap iteration order. Returns false when opening the file throws IOException.
     */
    private boolean persistUserItems() {
        boolean retVal = false;

        Vector<ConfigItemGson> vect;

        vect = new Vector<>();
        mapToVector(vect, getUserItems());

        ConfigItemsGson configItemsGson = new ConfigItemsGson();
        configItemsGson.setConfigItemsGson(vect);

        BufferedWriter writer = null;
        try {
            // FileWriter truncates the file, so the whole user map is rewritten each time rather
            // than appended.
            writer = new BufferedWriter(new FileWriter(getUserConfigItemsFile()));

            Gson gson = new Gson();
            gson.toJson(configItemsGson, writer);

            retVal = true;

        } catch (IOException e) {
            log.d("persistUserItems(): ", e);
        } finally {
            if (writer != null) {
                try {
                    // Closing also flushes the buffered JSON to disk.
                    writer.close();
                } catch (IOException e) {
                    log.d("persistUserItems(): " + e.toString());
                }
            }
        }

        if (log.isDebugLoggable()) {
            log.d("persistUserItems(): Returning: " + retVal);
            if (log.isVerboseLoggable()) {
                String vals = toString(getUserItems());
                log.v("persistUserItems(): Updated USER Config: " + vals);
            }
        }

        return retVal;
    }


    /**
     * Gets an instance of the Config Items.  init() should be called first.
     *
     * @return The loaded Config Items object.  To get an item's value, it is more convenient simply
     * to use one of the getValue(...) methods.
     */
    public static ConfigItems instance() {
        // Returns null until init() has created the instance.
        return mThisObject;
    }


    public Map<String, ConfigItemGson> getActiveItems() {
        // The map returned depends on the current index, so a caller holding an earlier result may
        // be holding the map that has since become inactive.
        return mConfigItemMapList.get(ACTIVE_CONFIG_ITEMS);
    }

    public Map<String, ConfigItemGson> getInactiveItems() {
        return mConfigItemMapList.get(INACTIVE_CONFIG_ITEMS);
    }

    public Map<String, ConfigItemGson> getDefaultItems() {
        return mDefaultConfigItemMap;
    }

    public Map<String, ConfigItemGson> getUserItems() {
        return mUserConfigItemMap;
    }

    public Map<String, ConfigItemGson> getLocalOverrideItems() {
        return mLocalOverrideConfigItemMap;
    }

    private String getLocalOverrideValue(String key) {
        String retVal = null;
        // Reads through the static instance instead of this; the two are the same object once
        // init() has run.
        ConfigItemGson ci = mThisObject.mLocalOverrideConfigItemMap.get(key);
        if (ci != null) {
            retVal = ci.getValue();
        }

        return retVal;
    }

    private String getDefaultValue(String key) {
        String retVal = null;
        ConfigItemGson ci = mThisObject.mDefaultConfigItemMap.get(key);
        if (ci != null) {
            retVal = ci.getValue();
        }

        return retVal;
    }

    /**
     * Refreshes all of the config items from the downloaded file, if it exists.  If the
     * downloaded file does not yet exist or there is a problem loading the file, the
     * current config items are used and this method simply returns.
     */
    public static void refresh() {

        // Requires init() first. The instance is then handed to RequestManager as a ConfigItem,
        // after the maps have been reloaded.
        mThisObject.load();
        RequestManager.setConfigItem(instance());

        if (log.isVerboseLoggable()) {
            log.v("refresh(): " + mThisObject.toStringLite());
        }
    }

    /**
     * Refreshes local override items
     */
    public static void refreshLocalOverride() {

        // Replaces the override map's contents from the external file. If the file is absent, the
        // open throws and the map keeps what it held.
        instance().loadLocalOverride();
        RequestManager.setConfigItem(instance());

        if (log.isVerboseLoggable()) {
            log.v("refreshLocalOverride(): " + mThisObject.toStringLite());
        }
    }

    public static File getConfigItemsFile() {
        return new File(Util.getApplication().getFilesDir(), CONFIG_FILE_NAME);
    }

    private static File getUserConfigItemsFile() {
        return new File(Util.getApplication().getFilesDir(), USER_CONFIG_FILE_NAME);
    }

    private static File getLocalOverrideConfigItemsFile() {
        // This is the app-specific directory on external storage, so it can hold a file placed
        // there outside the app.
        return new File(Util.getApplication().getExternalFilesDir(null), CONFIG_FILE_NAME);
    }

    private void load() {

        BufferedReader reader = null;
        try {

            File configFile = getConfigItemsFile();
            // The file is decoded explicitly as UTF-8.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(configFile), "UTF-8"));

            if (log.isVerboseLoggable())
                log.v("load(): Attempting to load JSON file = " + configFile.getAbsolutePath());

            Gson gson = new Gson();
            ConfigItemsGson configItemsGson = null;
            try {
                configItemsGson = gson.fromJson(reader, ConfigItemsGson.class);
                // Gson returns null for an empty document. Returning here leaves both maps and the
                // indices as they were; the finally block still closes the reader.
                if (configItemsGson == null) {
                    log.w("load(): Config file parsing of server file returned NULL; may be empty!  "
                            + "Previous items will remain.");
                    return;
                }

                // vectorToMap clears the inactive map before refilling it, so leftovers from the
                // set before last are discarded. If the parsed file has no items, the map stays
                // empty and the swap below is skipped.
                vectorToMap(configItemsGson.getConfigItemsGson(), getInactiveItems());
                flipActiveItemLists(false);

                log.d("load(): Successful");

            } catch (Exception e) {
                log.d("load(): ", e);
            }

        } catch (FileNotFoundException e) {
            log.d("load(): " + e.toString());
        } catch (UnsupportedEncodingException e) {
            log.d("load(): " + e.toString());
        } catch (Exception e) {
            log.d("load(): ", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Swaps indices, not maps. Starting from ACTIVE=0 and INACTIVE=1, one flip gives ACTIVE=1 and
     * INACTIVE=0. The old active map keeps its entries as the inactive one until the next refill.
     * The force flag skips the empty check, and removeAllItems uses it.
     */
    private void flipActiveItemLists(boolean force) {

        if (getInactiveItems().size() == 0 && force == false) {
            if (log.isDebugLoggable()) {
                log.d("flipActiveItemLists(): Inactive list is empty and force is not requested.  Flip to active will not occur.");
            }
        } else {
            int tmp = ACTIVE_CONFIG_ITEMS;
            ACTIVE_CONFIG_ITEMS = INACTIVE_CONFIG_ITEMS;
            INACTIVE_CONFIG_ITEMS = tmp;
            if (log.isDebugLoggable()) {
                log.d("flipActiveItemLists(): AFTER FLIP - ACTIVE = " + ACTIVE_CONFIG_ITEMS +
                        " INACTIVE = " + INACTIVE_CONFIG_ITEMS);
            }
        }
    }

    /**
     * The user file exists only after a first setValue. An empty file makes Gson return null, and
     * the exception from dereferencing it is caught below, leaving the map unchanged.
     */
    private void loadUser() {

        BufferedReader reader = null;
        try {

            File configFile = getUserConfigItemsFile();
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(configFile), "UTF-8"));

            Gson gson = new Gson();

            try {
                ConfigItemsGson configItemsGson = gson.fromJson(reader, ConfigItemsGson.class);
                vectorToMap(configItemsGson.getConfigItemsGson(), mUserConfigItemMap);
                if (log.isDebugLoggable()) {
                    log.d("loadUser(): Successful");
                }

            } catch (Exception e) {
                log.d("loadUser(): " + e.toString(), e);
            }

        } catch (IOException e) {
            log.d("loadUser(): " + e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void loadLocalOverride() {

        BufferedReader reader = null;
        try {
            File configFile = getLocalOverrideConfigItemsFile();
            // No charset is given, so this file is decoded with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(configFile)));

            Gson gson = new Gson();

            try {
                ConfigItemsGson configItemsGson = gson.fromJson(reader, ConfigItemsGson.class);
                vectorToMap(configItemsGson.getConfigItemsGson(), mLocalOverrideConfigItemMap);
                log.v("loadLocalOverride(): Local override file exists and loaded for config items; Path = "
                        + configFile.getAbsolutePath()
                        + " - Remove file if no overrides wanted.");

            } catch (Exception e) {
                log.v("loadLocalOverride(): " + e.toString());
            }

        } catch (IOException e) {
            // A missing override file is expected, so it is logged only at verbose level.
            log.v("loadLocalOverride(): -OPTIONAL FILE-" + e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void loadDefault() {

        BufferedReader reader = null;
        try {
            // Opened from the app's bundled assets via the AssetManager, as UTF-8.
            reader = new BufferedReader(new InputStreamReader(Util.getApplication().getResources().getAssets().open(DEFAULT_CONFIG_FILE_NAME), "UTF-8"));

            Gson gson = new Gson();

            try {
                ConfigItemsGson configItemsGson = gson.fromJson(reader, ConfigItemsGson.class);
                vectorToMap(configItemsGson.getConfigItemsGson(), mDefaultConfigItemMap);
                if (log.isDebugLoggable()) {
                    log.d("loadDefault(): Successful");
                }

            } catch (Exception e) {
                log.d("loadDefault(): " + e.toString(), e);
            }

        } catch (IOException e) {
            log.d("loadDefault(): " + e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * A null vector leaves the target map untouched, including its old entries. Otherwise the map
     * is cleared and rebuilt by name, and duplicate names keep the later item: a=1 then a=2 gives
     * a→2.
     */
    private void vectorToMap(Vector<ConfigItemGson> inVector, Map<String, ConfigItemGson> inMap) {

        if (inVector == null) {
            return;
        }

        int count;
        inMap.clear();
        for (count = 0; count < inVector.size(); count++) {
            inMap.put(inVector.get(count).mName, inVector.get(count));
        }
    }

    /**
     * The output order follows the HashMap's key iteration, not insertion order.
     */
    private void mapToVector(Vector<ConfigItemGson> inVector, Map<String, ConfigItemGson> inMap) {

        inVector.clear();

        Set<String> keySet = inMap.keySet();
        String key;
        for (Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
            key = (String) iterator.next();

            inVector.add(inMap.get(key));
        }
    }

    /**
     * Same as getActiveItems; used by the toString methods.
     */
    private Map<String, ConfigItemGson> getItems() {
        return mConfigItemMapList.get(ACTIVE_CONFIG_ITEMS);
    }

    /**
     * Removes all items from both the active and the inactive config item lists.
     */
    public void removeAllItems() {

        // Only the two downloaded-item maps are emptied. The default, user and override maps keep
        // their entries, so getValue still falls back to them afterwards.
        getInactiveItems().clear();

        // Flip and clear again so that both lists end up empty.
        flipActiveItemLists(true);
        getInactiveItems().clear();
    }

    /**
     * Used by persistUserItems for verbose logging of the user map. Each entry is printed with its
     * full item toString, and a null map prints a marker instead.
     */
    public String toString(Map<String, ConfigItemGson> inMap) {

        StringBuilder stringBuilder = new StringBuilder();

        if (inMap != null) {
            stringBuilder.append("default config items=[" + inMap.size() + "] ");
            Set<String> keySet = inMap.keySet();
            String key;
            for (Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
                key = (String) iterator.next();

                    stringBuilder.append(key + " = [");
                    stringBuilder.append(inMap.get(key).toString());
                    stringBuilder.append("] ");
            }
        } else {
            stringBuilder.append("** ItemMap is NULL **");
        }

        return stringBuilder.toString();
    }

    public String toStringLite() {

        // Prints only names and values of the active, default, user and override maps, in that
        // order. It is used in verbose logs.
        StringBuilder stringBuilder = new StringBuilder("Class [ConfigItems]: ");
        Map<String, ConfigItemGson> configItems;

        configItems = getItems();
        if (configItems != null) {
            stringBuilder.append("*** config items=[" + configItems.size() + "] ");
            Set<String> keySet = configItems.keySet();
            String key;
            for (Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
                key = (String) iterator.next();
                stringBuilder.append(key + " = [");
                stringBuilder.append(configItems.get(key).getValue());
                stringBuilder.append("] ");
            }
        } else {
            stringBuilder.append("** ConfigItemMap is NULL **");
        }

        configItems = mDefaultConfigItemMap;
        if (configItems != null) {
            stringBuilder.append("*** default config items=[" + configItems.size() + "] ");
            Set<String> keySet = configItems.keySet();
            String key;
            for (Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
                key = (String) iterator.next();
                stringBuilder.append(key + " = [");
                stringBuilder.append(configItems.get(key).getValue());
                stringBuilder.append("] ");
            }
        } else {
            stringBuilder.append("** DefaultConfigItemMap is NULL **");
        }

        configItems = mUserConfigItemMap;
        if (configItems != null) {
            stringBuilder.append("*** user config items=[" + configItems.size() + "] ");
            Set<String> keySet = configItems.keySet();
            String key;
            for (Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
                key = (String) iterator.next();
                stringBuilder.append(key + " = [");
                stringBuilder.append(configItems.get(key).getValue());
                stringBuilder.append("] ");
            }
        } else {
            stringBuilder.append("** UserConfigItemMap is NULL **");
        }

        configItems = mLocalOverrideConfigItemMap;
        if (configItems != null) {
            stringBuilder.append("*** local override config items=[" + configItems.size() + "] ");
            Set<String> keySet = configItems.keySet();
            String key;
            for (Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
                key = (String) iterator.next();
                stringBuilder.append(key + " = [");
                stringBuilder.append(configItems.get(key).getValue());
                stringBuilder.append("] ");
            }
        } else {
            stringBuilder.append("** LocalOverrideConfigItemMap is NULL **");
        }

        return stringBuilder.toString();
    }

    @Override
    public String toString() {

        // Unlike toStringLite, it prints each item's full fields and covers only the active,
        // default and user maps.
        StringBuilder stringBuilder = new StringBuilder("Class [ConfigGson]: ");
        Map<String, ConfigItemGson> configItems;

        configItems = getItems();
        if (configItems != null) {
            stringBuilder.append("*** config items=[" + configItems.size() + "] ");
            Set<String> keySet = configItems.keySet();
            String key;
            for (Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
                key = (String) iterator.next();
                stringBuilder.append(key + " = [");
                stringBuilder.append(configItems.get(key).toString());
                stringBuilder.append("] ");
            }
        } else {
            stringBuilder.append("** ConfigItemMap is NULL **");
        }

        configItems = getDefaultItems();
        if (configItems != null) {
            stringBuilder.append("*** default config items=[" + configItems.size() + "] ");
            Set<String> keySet = configItems.keySet();
            String key;
            for (Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
                key = (String) iterator.next();
                stringBuilder.append(key + " = [");
                stringBuilder.append(configItems.get(key).toString());
                stringBuilder.append("] ");
            }
        } else {
            stringBuilder.append("** DefaultConfigItemMap is NULL **");
        }

        configItems = getUserItems();
        if (configItems != null) {
            stringBuilder.append("*** user config items=[" + configItems.size() + "] ");
            Set<String> keySet = configItems.keySet();
            String key;
            for (Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
                key = (String) iterator.next();
                stringBuilder.append(key + " = [");
                stringBuilder.append(configItems.get(key).toString());
                stringBuilder.append("] ");
            }
        } else {
            stringBuilder.append("** UserConfigItemMap is NULL **");
        }

        return stringBuilder.toString();
    }

    @Override
    public String getIDItemValue(String key) {
        // Through the interface, callers get the same override, server, user and default
        // precedence as the static getValue.
        return ConfigItems.getValue(key);
    }

    public static class ConfigItemGson implements Serializable {

        @SerializedName("name")
        private String mName;

        @SerializedName("value")
        private String mValue;

        @SerializedName("units")
        private String mUnits;

        @SerializedName("desc")
        private String mDesc;

        @SerializedName("type")
        private String mType;

        @SerializedName("userConfigurable")
        private String mUserConfigurable;

        @SerializedName("serverOverride")
        private String mServerOverride;

        @SerializedName("valueSet")
        private String mValueSet;

        @SerializedName("timestamp")
        private String mTimestamp;

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            this.mName = name;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            this.mValue = value;
        }

        public String getUnits() {
            return mUnits;
        }

        public void setUnits(String units) {
            this.mUnits = units;
        }

        public String getDesc() {
            return mDesc;
        }

        public void setDesc(String desc) {
            this.mDesc = desc;
        }

        public String getType() {
            return mType;
        }

        public void setType(String type) {
            this.mType = type;
        }

        // If json key value is "true", does not mean it is a true boolean value.  It is a string that
        // needs to be compared that it is present and has a value of "true" ignoring case.
        // Any other string means not true.
        public String getUserConfigurable() {
            // An absent key reads as the string "false" rather than null.
            String retVal = Boolean.FALSE.toString();
            if (mUserConfigurable != null) {
                retVal = mUserConfigurable;
            }
            return retVal;
        }

        public void setUserConfigurable(String inVal) {
            this.mUserConfigurable = inVal;
        }

        // If json key value is "true", does not mean it is a true boolean value.  It is a string that
        // needs to be compared that it is present and has a value of "true" ignoring case.
        // Any other string means not true.
        public String getServerOverride() {
            String retVal = Boolean.FALSE.toString();
            if (mServerOverride != null) {
                retVal = mServerOverride;
            }
            return retVal;
        }

        public boolean isServerOverride() {
            boolean retVal = Boolean.FALSE;
            if (mServerOverride != null) {
                // parseBoolean ignores case, so "True" is true, while "1" or "yes" is false.
                retVal = Boolean.parseBoolean(mServerOverride);
            }
            return retVal;
        }

        public void setServerOverride(String inVal) {
            this.mServerOverride = inVal;
        }

        // Only set and store string value in here.
        public String getValueSet() {
            return mValueSet;
        }

        // Splits the value set on the delimiter.
        public String[] getValueSetArray() {
            // Call only when a valueSet is present, since split is invoked directly on the field.
            return mValueSet.split(VALUE_SET_DELIM);
        }

        public void setValueSet(String valueSet) {
            this.mValueSet = valueSet;
        }

        // Only set and store string value in here.
        // Just a long milliseconds since current epoch; -1 if missing or not a number.
        public long getTimestamp() {

            // -1 covers both a missing or empty field and one that is not a number. For example,
            // "1234" gives 1234 and "abc" gives -1.
            long retVal = -1;

            if (mTimestamp == null || mTimestamp.length() == 0) {
                return retVal;
            }

            try {
                retVal = Long.parseLong(mTimestamp);
            } catch (NumberFormatException e) {
            }

            return retVal;
        }

        public void setTimestamp(long inTimestamp) {
            // The number is stored in string form to match the JSON string field that getTimestamp
            // parses.
            this.mTimestamp = String.valueOf(inTimestamp);
        }

        public void setTimestampToNow() {
            this.mTimestamp = String.valueOf(Util.getGmtTimeInMillis());
        }


        @Override
        public String toString() {

            StringBuilder stringBuilder = new StringBuilder("Class [ConfigItem]: ");

            stringBuilder.append("name=[" + getName() + "] ");
            stringBuilder.append("value=[" + getValue() + "] ");
            stringBuilder.append("units=[" + getUnits() + "] ");
            stringBuilder.append("desc=[" + getDesc() + "] ");
            stringBuilder.append("type=[" + getType() + "] ");
            stringBuilder.append("userConfigurable=[" + getUserConfigurable() + "] ");
            stringBuilder.append("serverOverride=[" + getServerOverride() + "] ");
            // The parsed number is printed, so an unparsable stored timestamp shows as -1.
            stringBuilder.append("timestamp=[" + getTimestamp() + "] ");

            return stringBuilder.toString();
        }

        public String toStringLite() {

            StringBuilder stringBuilder = new StringBuilder("(LITE)-Class [ConfigItem]: ");

            stringBuilder.append("name=[" + getName() + "] ");
            stringBuilder.append("value=[" + getValue() + "] ");

            return stringBuilder.toString();
        }
    }


    /**
     * The top-level document shape shared by all four files: a single "config" array of items,
     * which the loaders turn into maps keyed by name.
     */
    public static class ConfigItemsGson implements Serializable {

        @SerializedName("config")
        private Vector<ConfigItemGson> mConfigItemsGson;

        public Vector<ConfigItemGson> getConfigItemsGson() {
            return mConfigItemsGson;
        }

        public void setConfigItemsGson(Vector<ConfigItemGson> inConfigItemsGson) {
            this.mConfigItemsGson = inConfigItemsGson;
        }
    }
}
