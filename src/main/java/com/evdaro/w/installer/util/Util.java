/*
 * Static helpers shared across the installer. Device values read through SystemProperties (NAI,
 * MDN, MEID, UA profile) are cached in static fields. The NAI's realm is mapped to a carrier
 * display name, and that name drives the PSI folder ID, the prepaid checks and the provisioning
 * checks. Preference getters and setters keep base URLs, flags and suggestion lists in the default
 * SharedPreferences, several with a static field mirroring the stored value. Other helpers query
 * the packs and downloads content provider, pick density-specific jar entries, inspect network
 * state, parse HTTP download headers and toggle components. Most methods reach their Context
 * through getApplication, so setApplication must run before them.
 */
package com.evdaro.w.installer.util;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.DisplayMetrics;

import com.evdaro.id.logger.Logger;
import com.evdaro.internal.SystemProperties;
import com.evdaro.w.installer.ContentProvider;
import com.evdaro.w.installer.PackInfo;
import com.evdaro.w.installer.PackInstaller;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.env.LauncherStrategy;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.service.VoicemailService;
import com.evdaro.w.installer.service.WallpaperCaptureService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Util {
    private static Logger log = Logger.getLogger(Util.class);
    /**
     * Package names used by launchZoneApp's fallback chain: the new package is tried second and
     * the old one last.
     */
    static final String zone_package_new = "com.evdaro.zone";
    static final String zone_package_old = "com.evdaro.dsa";

    /**
     * Both timeouts are 30000 ms, that is 30 seconds.
     */
    public static final int CONNECTION_TIMEOUT = 30000;
    public static final int CONNECTION_READ_TIMEOUT = 30000;
    public static final int MAX_CONNECTIONS = 5;

    /**
     * Compared in isUseMagForUri. For the VIRGINMOBILE carrier, only URIs whose host equals this
     * constant count as using Mag.
     */
    public static final String HOST_VM_SPRINTPCS = "vm.carrier.example";

    /**
     * These are the display names getCarrier can resolve to. DEFAULT is the fallback when no realm
     * matches, and MVNO covers unlisted realms under the carrier domain.
     */
    public static final String SPRINT_CARRIER_DISPLAY_NAME = "Sprint";
    public static final String DEFAULT_CARRIER_DISPLAY_NAME = "Mobile";
    public static final String BOOST_CARRIER_DISPLAY_NAME = "Boost";
    public static final String MVNO_CARRIER_DISPLAY_NAME = "MVNO";
    public static final String VIRGINMOBILE_CARRIER_DISPLAY_NAME = "Virgin Mobile";

    public static final String SOP_NAMESPACE_URI = "http://developer.carrier.example/dtds/sop-1.0.dtd";

    /**
     * Used by launchZoneApp. Every launch route sets this extra to the installer's package name.
     */
    public static final String ZONE_INTENT = "com.evdaro.zone.ACTION_CUSTOMER_CARE";
    public static final String ZONE_EXTRA = "com.evdaro.zone.source";

    // System property IDs:
    public static final int SYSPROPS_MDN = 1;
    public static final int SYSPROPS_NAI = 2;
    public static final int SYSPROPS_UAPROF = 14;
    public static final int SYSPROPS_MEID = 30;
    /**
     * Read by getVVMEnabledProp. A value that cannot be parsed as an int yields
     * VVM_SYSPROP_NOT_SET instead.
     */
    public static final int SYSPROPS_VVM_ENABLED = 504;

    // VVM_ENABLED property values
    public static final int VVM_SYSPROP_NOT_SET = -1;
    /**
     * Only VVM_SYSPROP_NOT_SET changes voicemailCheck's behaviour. Any parsed value, 0 or 1 alike,
     * skips the installed-app check.
     */
    public static final int VVM_DISABLED = 0;
    public static final int VVM_ENABLED = 1;

    public static final int APPWIDGET_HOST_ID = 1024;


    /**
     * Resolves a pack-relative path against the directory of spUrl by cutting the last path
     * segment off the end of spUrl's string. Absolute http or https paths pass through unchanged.
     * Example: for an spUrl ending in "/a/pack.xml" and path "img/x.png", the segment "pack.xml"
     * has length 8, so the base keeps everything up to and including "/a/" and the result ends in
     * "/a/img/x.png".
     */
    public static String pathToUrl(String spUrl, String path) {
        if (!path.startsWith("http://") && !path.startsWith("https://")) {
            // path is relative to the location of spUrl.
            Uri spUri = Uri.parse(spUrl);
            int lastLen = spUri.getLastPathSegment().length();
            String baseUri = spUrl.substring(0, spUrl.length() - lastLen);
            path = baseUri + path;
        }
        return path;
    }

    // returns a local path without a leading "/"
    public static String ringtonePathToLocal(String srcPath, String namespacePrefix) {
        // Flattens a source path into one file name. With prefix "1a2b", the path "tones/ring.mp3"
        // becomes "1a2b_tones_ring.mp3", so tones from different packs that share a path get
        // different local names.
        return namespacePrefix + '_' + srcPath.replace('/', '_');
    }

    /**
     * Same prefixing as ringtonePathToLocal, but the name is kept as is: "x.png" with prefix
     * "1a2b" becomes "1a2b_x.png".
     */
    public static String fileNameToLocal(String fileName, String namespacePrefix) {
        return namespacePrefix + '_' + fileName;
    }

    /**
     * Shared generator, used only for packs that have neither an id nor a name; such packs get a
     * random prefix that differs from call to call.
     */
    static final Random RANDOM = new Random();
    /**
     * Sets the namespace prefix to the hex form of a hash, taken from the id first, then the name,
     * else a random int. The same id gives the same prefix on every run because String.hashCode is
     * fixed by the language. A hash of -1 yields "ffffffff", since toHexString treats the value as
     * unsigned.
     */
    public static void setPackNamespacePrefix(PackInfo pack) {
        int hash;
        if (pack.id != null) {
            hash = pack.id.hashCode();
        } else if (pack.name != null) {
            hash = pack.name.hashCode();
        } else {
            hash = RANDOM.nextInt();
        }

        pack.namespacePrefix = Integer.toHexString(hash);
    }

    /**
     * Not cached, unlike the content and meta base URLs. Each call reads the preference and falls
     * back to the psi_download_url resource when nothing is stored.
     */
    public static String getStoredDownloadBaseUrl(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("downloadBaseUrl", context.getString(R.string.psi_download_url));
    }

    /**
     * Mirror of the contentBaseUrl preference. It is filled on the first read and replaced by the
     * setter, so later reads skip SharedPreferences.
     */
    private static String sContentBaseUrl = null;
    /**
     * Returns the cached value if present. Otherwise it loads the preference, with base_psi_url as
     * the default, and caches the result.
     */
    public static String getStoredContentBaseUrl(Context context){
        if (sContentBaseUrl == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sContentBaseUrl = sp.getString("contentBaseUrl", context.getString(R.string.base_psi_url));
        }
        return sContentBaseUrl;
    }

    /**
     * Writes the preference with a blocking commit, then updates the cache, so the next
     * getStoredContentBaseUrl returns url without rereading.
     */
    public static void setStoredContentBaseUrl(Context context, String url){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("contentBaseUrl", url).commit();
        sContentBaseUrl = url;
    }

    /**
     * Same caching scheme as sContentBaseUrl, applied to the metaBaseUrl preference; both share
     * the base_psi_url default.
     */
    private static String sMetaBaseUrl = null;
    public static String getStoredMetaBaseUrl(Context context){
        if (sMetaBaseUrl == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sMetaBaseUrl = sp.getString("metaBaseUrl", context.getString(R.string.base_psi_url));
        }
        return sMetaBaseUrl;
    }

    /**
     * Keeps preference and cache in step. Writing only the preference would leave an earlier
     * cached value in use until the process restarts.
     */
    public static void setStoredMetaBaseUrl(Context context, String url){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("metaBaseUrl", url).commit();
        sMetaBaseUrl = url;
    }

    /**
     * Checks Internet reachability by sending a HEAD request to the internet_check_url resource,
     * but only when a data network is connected or connecting. Only a 200 response counts. A
     * redirect, an error status, no network or any exception leaves the result false. The request
     * runs on the calling thread.
     */
    public static Boolean internetConnectionPresent(Context context) {
        int return_code = 0;
        try {
            boolean connected = isAnyDataNetworkConnectedOrConnecting(context);
            if (connected) {
                URL u = new URL(context.getString(R.string.internet_check_url));
                HttpURLConnection huc = (HttpURLConnection) u.openConnection();
                // HEAD asks only for the status line and headers, so no response body is
                // transferred.
                huc.setRequestMethod("HEAD");
                huc.connect();
                return_code = huc.getResponseCode();
                log.i("code:" + return_code);
            } else {
                return_code = 0;
                log.i("code:" + return_code);
            }
            log.i("code:" + return_code);
        } catch (Exception ce) {
            // Any failure, such as a malformed URL or no route, is swallowed here. return_code
            // stays 0 and the method reports false.
            log.i("catch");              // no Internet no problem
        }

        if (return_code == 200) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the useMag preference was never written.
     */
    public static boolean isUsingMag() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
        return sp.getBoolean("useMag", true);
    }

    /**
     * For the VIRGINMOBILE carrier name (compared ignoring case), the preference is ignored and
     * only the URI host decides. For every other carrier, the useMag preference decides,
     * defaulting to true. getCarrier may read system properties on its first call.
     */
    public static boolean isUseMagForUri(Uri uri) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
        return ((getCarrier().equalsIgnoreCase(VIRGINMOBILE_CARRIER_DISPLAY_NAME)) ? (uri.getHost().equals(HOST_VM_SPRINTPCS)) : sp.getBoolean("useMag", true));
    }

    /**
     * Shares the useMag key with isUsingMag and isUseMagForUri; the commit blocks until written.
     */
    public static void setUsingMag(boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
        sp.edit().putBoolean("useMag", value).commit();
    }

    /**
     * The voicemail app counts as installed only when newVoicemailInstalled holds the marker 102
     * written by setVoicemailInstalled(true). The default 0 and any other value mean not
     * installed.
     */
    public static boolean isVoicemailInstalled() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
        int x = sp.getInt("newVoicemailInstalled", 0);
        if (x == 102){
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Scans every activity that resolves ACTION_MAIN and returns true if any belongs to a package
     * whose name starts with the prefix tested below. The loop continues after a match, so it logs
     * once per matching activity.
     */
    public static boolean isVisualVoicemailInstalled() {
        boolean voicemail = false;
        PackageManager pm = Util.getApplication().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Look through all MAIN activities for the Visual Voicemail package
        List<ResolveInfo> riList = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo ri : riList){
            if (ri.activityInfo.packageName.startsWith("com.coremobility.app.vnotes")){
                log.d("Found Visual Voicemail");
                voicemail = true;
            }
        }
        return voicemail;
    }
    
    // Reads the VVM_ENABLED system property; returns VVM_SYSPROP_NOT_SET if it can't be read
    public static int getVVMEnabledProp() {
    	// Starting from the sentinel means a missing property, a null string and a non-numeric
    	// value all return VVM_SYSPROP_NOT_SET, because Integer.parseInt throws for null and for
    	// non-digits.
    	int vvm = VVM_SYSPROP_NOT_SET;
    	try {
    		SystemProperties sp = new SystemProperties(getApplication());
    		String prop = sp.getString(SYSPROPS_VVM_ENABLED);
    		vvm = Integer.parseInt(prop);
    		log.v("VVM_ENABLED from System Properties:" + vvm);
    	}
    	catch (Throwable t) {
    		// Catching Throwable also covers errors raised while constructing SystemProperties,
    		// not only exceptions from parsing.
    		log.w("VVM_ENABLED from System Properties not found", t);
    	}
    	return vvm;
    }

    // Checks for Voicemail and sets the voicemail-installed preference accordingly.
    public static void voicemailCheck(Context context) {
        log.d("Going to check for the Voicemail app");
        if (getVVMEnabledProp() == VVM_SYSPROP_NOT_SET) { //No need to check for app installed if VVM_ENABLED is set
        	// Runs only when the preference does not already mark voicemail as installed. A visual
        	// voicemail package or the single listed model sets the marker directly; every other
        	// case starts VoicemailService.
        	if (isVoicemailInstalled() == false){
    			if (isVisualVoicemailInstalled()){
    				setVoicemailInstalled(true);
    			}
    			else if (Build.MODEL.equals("SPH-P100")) {
    				setVoicemailInstalled(true);
                } 
    			else {
    				log.d("Starting the VoicemailService.");
    				Intent i = new Intent(context, VoicemailService.class);
    				context.startService(i);
    			}
    		}
    	}
    }

    /**
     * Writes 102 for true and 0 for false, the two values isVoicemailInstalled distinguishes. Each
     * call commits synchronously.
     */
    public static void setVoicemailInstalled(boolean value) {
        if (value) {
            PreferenceManager.getDefaultSharedPreferences(getApplication()).edit().putInt("newVoicemailInstalled", 102).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(getApplication()).edit().putInt("newVoicemailInstalled", 0).commit();
        }
    }

    /**
     * Stays true until setFirstLaunch(false) is stored, including on a fresh install where the key
     * is absent.
     */
    public static boolean isFirstLaunch() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
        return sp.getBoolean("firstLaunch", true);
    }

    public static void setFirstLaunch(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(getApplication()).edit().putBoolean("firstLaunch", value).commit();
    }

    /** returns the time of the last update check,
     * or 0 if an update check hasn't been done yet */
    public static long getLastUpdateCheckTime(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong("last_update_check", 0);
    }

    /**
     * Stores System.currentTimeMillis, so code comparing against this value should also use
     * wall-clock time.
     */
    public static void updateLastUpdateCheckTime(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong("last_update_check", System.currentTimeMillis()).commit();
    }

    /**
     * Resolves the UA profile URL in three steps: the uaProfUrl preference, then the UAPROF system
     * property, then the uaprof_url_default_value resource. A stored empty preference is not null,
     * so it skips the property lookup and falls through to the resource default.
     */
    public static String getStoredUaProf(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String uaProf = sp.getString("uaProfUrl", null);

        if (uaProf == null){
            try {
                SystemProperties systemProperties = new SystemProperties(getApplication());
                uaProf = systemProperties.getString(SYSPROPS_UAPROF);
                log.v("UAPROF From Properties:" + uaProf);
            } catch (Throwable t) {
                log.e("Can't read UAProf URL from SystemProperties", t);
            }
        }


        if ( uaProf == null || uaProf.length() == 0) {
            uaProf = context.getString(R.string.uaprof_url_default_value);
        }
        log.v("uaProf:" + uaProf);
        return uaProf;
    }

    /**
     * Process-wide caches of device values. Null means not yet read or not available, so getMEID,
     * getNai and getMdn read the system property again on each call until a value arrives.
     */
    private static String sUaProfile = null;
    private static String sNai = null;
    private static String sMeid = null;
    private static String sMdn = null;
    /**
     * Updates the in-memory profile first so getUaProfile sees url at once, then commits it to the
     * uaProfUrl preference.
     */
    public static void setStoredUaProf(Context context, String url){
        sUaProfile = url;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("uaProfUrl", url).commit();
    }

    /**
     * Suggestions are stored as one comma-joined string of URL-encoded entries. Because of the
     * encoding, a comma inside a URL is stored as %2C and does not split it. Empty pieces, for
     * example from ",,", are skipped. With no stored value, the resource default is split and
     * decoded the same way.
     */
    public static ArrayList<String> loadUaProfSuggestions(){
        Context context = getApplication();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String suggst = sp.getString("uaProfSuggestions", null);

        if ( suggst == null) {
            suggst = context.getString(R.string.uaprof_url_default_value);
        }

        String[] urls = suggst.split(",");
        ArrayList<String> list = new ArrayList<String>();

        for( String url: urls) {
            if ( !"".equals(url)) 
                try {
                    // Java guarantees UTF-8 support, so the catch below is not expected to run.
                    list.add(URLDecoder.decode(url,"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    log.e("Failed decode url:" + url);
                }
        }
        return list;
    }

    /**
     * Inverse of loadUaProfSuggestions: each URL is encoded and followed by a comma, so ["a
     * b","c"] is stored as "a+b,c,". An empty list stores an empty string, which the loader reads
     * back as an empty list.
     */
    public static void saveUaProfSuggestions(List<String> list){
        Context context = getApplication();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String suggst = "";
        for ( String url : list) {
            try {
                suggst += URLEncoder.encode(url,"UTF-8") + ",";
            } catch (UnsupportedEncodingException e) {
                log.e("Failed encode url:" + url);
            }
        }
        sp.edit().putString("uaProfSuggestions", suggst).commit();
    }


    /**
     * Reads the data from a jar file entry and returns it as a byte array.
     * @return the entry's bytes, or null on error
     */
    public static byte[] readBytesFromJar(JarFile f, JarEntry entry){
        byte[] bytes = null;
        InputStream is = null;
        try {
            // The buffer is sized from the entry header, and the loop fills it because a single
            // read may return fewer bytes than requested. An unknown size of -1 makes the
            // allocation throw, which the catch turns into null. If the stream ends early, the
            // tail stays zero-filled.
            bytes = new byte[(int)entry.getSize()];
            is = f.getInputStream(entry);
            int offset = 0;
            int length = bytes.length;
            while (length != 0){
                int c = is.read(bytes, offset, length);
                if (-1 == c){
                    break;
                }
                offset += c;
                length -= c;
            }
        } catch (Exception e){
            log.e("Error reading file from zip: " + entry.getName(), e);
            bytes = null;
        } finally {
            // Closed in finally so the stream is released on both the success and the error path;
            // a failing close is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return bytes;
    }

    /**
     * Returns the value of the text node inside a child element.
     * @return the child element's value, or null if not found
     */
    public static String getChildElementValue(Element e, String namespace, String childName) {
        String s;
        NodeList nl;
        Node n;
        Element child;
        int type;
        int N;
        
        try {
            // A null namespace matches by tag name alone; otherwise both namespace URI and local
            // name must match. Both calls search all descendants, not only direct children, so a
            // nested element with that name can be picked.
            if (namespace == null) {
                nl = e.getElementsByTagName(childName);
            } else {
                nl = e.getElementsByTagNameNS(namespace, childName);
            }

            if (nl.getLength() == 0) {
                return null;
            }

    	    // Get the first one.
            child = (Element) nl.item(0);
            
    	    // Search through its children until first of type text or CDATA.
            nl = child.getChildNodes();
            // Returns only the first non-blank text or CDATA child, trimmed. For example, an
            // element holding a newline, spaces, "42" and a space gives "42". Text split by a
            // comment node yields only its first piece.
            N = nl.getLength();
            for (int i = 0; i < N; i++) {
                n = nl.item(i);
                type = n.getNodeType();
                if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                    s = n.getNodeValue().trim();
                    if (s.length() > 0) {
                        return s;
                    }
    	        }
            }
            
            // Didn't find what we were looking for.
            return null;
        } catch (Exception ex) {
            // Any exception is reported as null, the same as not found.
            return null;
        }
    }
    
    /**
     * Returns the given attribute of a child element.
     * @return the child element's attribute value, or null if not found
     */
    public static String getChildElementAttrs(Element e, String namespace, String childName, String childAttrName) {
        Element child;
        NodeList nl;
        // Stays null when no element matches. A matching element without the attribute gives
        // getAttribute's empty string instead.
        String s = null;
        
        try {
            // If e itself has the requested name, its own attribute is read without searching
            // descendants. The comparison uses the node name, which includes any namespace prefix.
            if (e.getNodeName().equals(childName)) {
                s = e.getAttribute(childAttrName);
            } else {
                if (namespace == null) {
                    nl = e.getElementsByTagName(childName);
                } else {
                    nl = e.getElementsByTagNameNS(namespace, childName);
                }
                if (nl.getLength() != 0) {
                    child = (Element) nl.item(0);
                    s = child.getAttribute(childAttrName);
                }
            }
        } catch (Exception ex) {
            s = null;
        }

        return s;
    }

    /**
     * Process-wide application reference. Until setApplication runs, every method here that calls
     * getApplication receives null.
     */
    private static Application sApp = null;

    public static void setApplication(Application app) {
        sApp = app;
    }

    public static Application getApplication() {
        return sApp;
    }

    /**
     * Returns sUaProfile once it is set. A null or empty cache is refilled through
     * getStoredUaProf, which ends at the resource default.
     */
    public static String getUaProfile() {
        if (sUaProfile == null || sUaProfile.length() == 0)
            sUaProfile = Util.getStoredUaProf(Util.getApplication());
        log.v("UAPROF: " + sUaProfile);
        return sUaProfile;
    }

    /**
     * Cached once a value is read. A null from the property or a thrown error leaves sMeid null,
     * so the next call tries again.
     */
    public static String getMEID() {
        if (sMeid == null){
            try {
                SystemProperties systemProperties = new SystemProperties(getApplication());
                sMeid = systemProperties.getString(SYSPROPS_MEID);
            } catch (Throwable t) {
                log.e("M Error getting SystemProperties", t);
            } finally {
                if (sMeid == null) {
                    log.w("M Device is not activated");
                }
            }
        }
        return sMeid;
    }

    /**
     * Same retry-until-set caching as getMEID, but a value that is empty or lacks "@" is
     * discarded. A non-null result therefore always has a realm after "@". For example, "user@abc"
     * is kept, while "user" is reset to null and read again on the next call.
     */
    public static String getNai() {

        if (sNai == null) {
            try {
                SystemProperties systemProperties = new SystemProperties(getApplication());
                sNai = systemProperties.getString(SYSPROPS_NAI);
                log.v("NAI: " + sNai);

                // Treat an empty NAI or one without a realm as unset.
                if (sNai != null && (sNai.length() == 0 || sNai.indexOf("@") < 0)) {
                    log.d("Resetting NAI to null");
                    sNai = null;
                }
            } catch (Throwable t) {
                log.e("N Error getting SystemProperties", t);
            } finally {
                if (sNai == null) {
                    log.w("N Device is not activated");
                }
            }
        }
        return sNai;
    }

    public static String getUserAgent(){
        return getApplication().getString(R.string.user_agent);
    }

    /**
     * Same retry-until-set caching as getMEID, applied to the MDN property.
     */
    public static String getMdn(){
        if (sMdn == null){
            try {
                SystemProperties systemProperties = new SystemProperties(getApplication());
                sMdn = systemProperties.getString(SYSPROPS_MDN);
            } catch (Throwable t) {
                log.e("P Error getting SystemProperties", t);
            } finally {
                if (sMdn == null) {
                    log.w("P Device is not activated");
                }
            }
        }
        return sMdn;
    }

    /**
     * By default a device counts as provisioned when the NAI exists, is non-empty and, in lower
     * case, does not end with the domain tested below. When isVirgin holds, that result is
     * replaced by an MDN test.
     */
    public static boolean isProvisioningComplete() {
        String nai = getNai();
        boolean isProvisioned = (nai != null && nai.length() > 0 && (!nai.toLowerCase().endsWith("@hcm.carrier.example")));

        boolean isVirgin = false;
        // isVirgin is set when the package checked below is installed; only when that package is
        // missing does the carrier name decide. getPackageInfo signals absence by throwing
        // NameNotFoundException.
        try {
        	Application app = getApplication();
        	PackageManager pManager = app.getPackageManager();
        	pManager.getPackageInfo("com.telespree.android.client", 0);
        	isVirgin = true;
        } 
        catch (PackageManager.NameNotFoundException e) {
	        if (VIRGINMOBILE_CARRIER_DISPLAY_NAME.equals(getCarrier())) {
	        	isVirgin = true;
	        }
        }

        // On these devices provisioning is judged by the MDN instead of the NAI
        if (isVirgin) {
            String sMdn = getMdn();
            // The MDN must have at least six characters and must not start with six zeros.
            // "0000001234" fails, "1234567890" passes, and "12345" is too short.
            isProvisioned = (sMdn != null && sMdn.length() >= 6 && (!sMdn.substring(0,6).equals("000000")));
        }
        return isProvisioned;
    }

    /**
     * Returns true, meaning no usable device ID, when TelephonyManager gives null, an empty
     * string, the all-zero value, or an ID that starts or ends with either rejected pattern below.
     * If the lookup itself throws, the result is false.
     */
    public static boolean isMeidEmpty(){

        boolean is_Empty = true;
        final String BAD_MEID = "00000000000000";
        final String BAD_MEID_START = "B0000000";
        final String E_MEID_START = "17600000000";

        try{
            TelephonyManager mTelephonyManager = 
                (TelephonyManager) Util.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
            String meid = mTelephonyManager.getDeviceId(); 
            if ( (meid) != null && (meid.length()!=0) && !(BAD_MEID.equals(meid)) && !(meid.startsWith(BAD_MEID_START)) && !(meid.startsWith(E_MEID_START)) && !(meid.endsWith(BAD_MEID_START)) && !(meid.endsWith(E_MEID_START)) ){   //if M is 00..00 or B000..000
                // If M is filled with legitimate MeId
                log.d("M length is " + meid.length());
                if(meid.length()!=0) {
                    is_Empty = false;
                }
            } else {
                log.i("Skip HFA by default.");
                log.d("M: " + meid);
            }
        }
        catch (Throwable t) {
            log.e("iM Error getting SystemProperties", t);
            is_Empty = false;
        }

        return is_Empty;
    }

    /**
     * Downloads and decodes an image on the calling thread. Any IOException, including a malformed
     * URL, returns null, and decodeStream also returns null for data it cannot decode.
     */
    public static Bitmap getImageBitmap(String url) {
        Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (IOException e) {
        }
        return bm;
    }
    /**
     * Display metrics are cached on first use by findBestResourceMatch and not refreshed
     * afterwards.
     */
    static DisplayMetrics sDisplayMertics;


    /**
     * Maps the screen density to a qualifier and inserts it after the first directory. If the jar
     * holds that entry, it is returned instead: on a high-density screen, "res/icon.png" is tried
     * as "res-hdpi/icon.png". Other densities leave the qualifier empty, so the lookup finds the
     * original entry again. Names without a "/" are returned unchanged.
     */
    public static JarEntry findBestResourceMatch(JarFile f, JarEntry entry) {
        if (sDisplayMertics == null){
            sDisplayMertics = getApplication().getResources().getDisplayMetrics();
        }

        String qualifier = "";
        switch (sDisplayMertics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                qualifier = "-hdpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                qualifier = "-mdpi";
                break;
            case DisplayMetrics.DENSITY_LOW:
                qualifier = "-ldpi";
                break;
            default:
                break;
        }
        // Splits at the first slash only (limit 2), so deeper paths keep their remaining slashes
        // in tokens[1].
        String[] tokens = entry.getName().split("/", 2);
        if (tokens.length == 2) {
            JarEntry qualEntry = f.getJarEntry(tokens[0] + qualifier + "/" + tokens[1]);
            if (qualEntry != null) {
                log.i("Better match found: " + qualEntry);
                entry = qualEntry;
            }
        }
        return entry;
    }

    /**
     * Cached folder ID; a blank value counts as unset and is reloaded.
     */
    private static String sFolderId = null;
    /**
     * @param context The calling context.
     * @return The string folder ID.
     */
    public static String getStoredFolderId(Context context){
        // Reloads whenever the cache is null or blank, and getCarrierFolderId supplies the default
        // when the folderId preference is absent. Java evaluates the argument first, so that
        // default is computed on every reload even when the preference exists.
        if (sFolderId == null || sFolderId.trim().equals("")) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sFolderId = sp.getString("folderId", getCarrierFolderId());
        }
        return sFolderId;
    }

    /**
     * Stores the ID even if it is blank. A blank value makes the next getStoredFolderId reload
     * from the preference, which returns the same blank string.
     */
    public static void setStoredFolderId(Context context, String folderId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("folderId", folderId).commit();
        sFolderId = folderId;
    }

    /**
     * Saves the home pack as the active pack and starts the home screen.
     */
    public static void initAndLoadDefaultHome(Context c) {
        // The active pack record is written before the home screen starts; wallpaper capture is
        // started last.
        PackInfo info = new PackInfo();
        info.id = "HOME";
        info.name = c.getString(R.string.switcher_home);
        PackInfo.saveActivePackInfo(c, info, true);

        startHomeScreen(c);

        c.startService(new Intent(c, WallpaperCaptureService.class));
    }

    /**
     * Use this method to launch the appropriate app to handle the home screen.
     * If the PrefAct app is installed, the launcher is set as the preferred home
     * activity; otherwise a HOME intent is started.
     */
    public static void startHomeScreen(Context c) {
        boolean prefActNotInstalled = true;
        try {
            // Only presence matters here: getPackageInfo throws NameNotFoundException when the
            // package is absent, which leaves prefActNotInstalled true.
            c.getPackageManager().getPackageInfo("com.evdaro.w.prefact", 0);
            prefActNotInstalled = false;
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (prefActNotInstalled) {
            // Launch using whatever app filter happens to be set up.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK is required for starting an activity when c is not an Activity, such as a
            // service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            c.startActivity(intent);
        } else {
            // Builds a HOME plus DEFAULT filter and a matching sample intent for
            // PackInstaller.setAsPreferred, together with the launcher strategy's component. No
            // activity is started directly in this branch.
            PackageManager pm = c.getPackageManager();
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            Intent sampleIntent = new Intent(Intent.ACTION_MAIN);
            sampleIntent.addCategory(Intent.CATEGORY_HOME);

            PackInstaller.setAsPreferred(c, pm, filter, sampleIntent, WInstallerApp.getLauncherStrategy().getComponentName(), true);
        }
    }

    /**
     * Counts pack rows whose id equals packId. The id is passed as a bound selection argument, so
     * quotes in it need no escaping. The cursor is closed in finally even if getCount throws.
     */
    public static boolean isPackInstalled(Context c, String packId) {
        Cursor cur = c.getContentResolver().query(ContentProvider.URI_PACKS,
                new String[] {"id"}, "id=?", new String[] {packId}, null);
        try {
            return cur.getCount() > 0;
        } finally {
            cur.close();
        }
    }

    /**
     * Like isPackInstalled, but matches the srcUrl column against the psi content URI built from
     * psiId, so a pack is found by its PSI id rather than by its local id.
     */
    public static boolean isPsiPackInstalled(Context c, String psiId) {
        Cursor cur = c.getContentResolver().query(ContentProvider.URI_PACKS,
                new String[] {"id"}, "srcUrl=?",
                new String[] {"psi://content/" + psiId}, null);
        try {
            return cur.getCount() > 0;
        } finally {
            cur.close();
        }
    }


    /**
     * This method returns the total of packs installed and / or being downloaded.
     * Pack re-installing is not been taken into account by its own.
     */
    public static int getUniquePackCount(Context c) {
        // Adds three counts and then one: all pack rows, downloads with a non-null installIntent,
        // and downloads below 100 percent. For example, 3 packs, 1 ready download and 2 in
        // progress return 7.
        int count = 0;
        Cursor cur;
        // installed packs
        ContentResolver cr = c.getContentResolver();
        cur = cr.query(ContentProvider.URI_PACKS,
                new String[] {"id", "srcUrl"}, "_id > 0", null, null);
        count += cur.getCount();
        if (cur != null && !cur.isClosed()) cur.close();

        // Downloaded packs waiting to be installed
        cur = cr.query(ContentProvider.URI_DOWNLOADS,
                new String[] {"packId", "title", "installIntent"},
                "installIntent NOT NULL", null, null);
        count += cur.getCount();
        if (cur != null && !cur.isClosed()) cur.close();

        // Downloads not yet complete
        cur = cr.query(ContentProvider.URI_DOWNLOADS, new String[] {"packId", "title",
            "percentComplete", "filepath"}, 
                "percentComplete < 100", null, null);
        count += cur.getCount();
        if (cur != null && !cur.isClosed()) cur.close();

        return ++count;
    }

    /**
     * Collects identities in a set so duplicates across sources collapse. Rows from a PSI source
     * are keyed by the text after the psi content prefix, other rows by their local id, and ready
     * or downloading service packs by getId. The result is the set size plus one.
     */
    public static int old_getUniquePackCount(Context c) {
        ContentResolver cr = c.getContentResolver();
        Cursor cur = cr.query(ContentProvider.URI_PACKS,
                new String[] {"id", "srcUrl"}, "_id > 0", null, null);
        HashSet<String> uniqueIds = new HashSet<String>();
        if (cur.moveToFirst()) {
            int idxId = cur.getColumnIndex("id");
            int idxSrcUrl = cur.getColumnIndex("srcUrl");
            do {
                String id = cur.getString(idxId);
                String url = cur.getString(idxSrcUrl);
                if (url != null && url.startsWith("psi://content/")) {
                    // A srcUrl made of that prefix followed by abc adds abc to the set.
                    uniqueIds.add(url.substring("psi://content/".length()));
                } else {
                    uniqueIds.add(id);
                }
            } while (cur.moveToNext());
        }
        cur.close();

        for (ServicePack sp : DownloadService.getReadyToInstallPacks(c)) {
            uniqueIds.add(sp.getId());
        }

        for (ServicePack sp : DownloadService.getDownloadingPacks(c)) {
            uniqueIds.add(sp.getId());
        }

        return uniqueIds.size() + 1;
    }

    /**
     * Waits up to delayMs for an available network; stops early if the
     * given context is a finishing activity.
     */
    public static boolean waitForNetwork(Context c, long delayMs) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Polls the active network until it is available, the deadline passes, or an activity
        // context starts finishing. The one-second sleep happens only when delayMs exceeds 1000;
        // with a shorter delay, polling continues without pause until the deadline.
        long end = System.currentTimeMillis() + delayMs;
        // For a non-activity context this condition is always true, so only availability or the
        // deadline ends the loop.
        while (c instanceof Activity ? !((Activity)c).isFinishing() : true){
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isAvailable()) {
                return true;
            } else {
                if (delayMs > 1000) {
                    log.w("Network not available -- waiting...");
                    SystemClock.sleep(1000);
                }
                // The deadline is checked after the sleep, so with delayMs of 2500 the network is
                // polled three times before the method returns false.
                if (end <= System.currentTimeMillis()) {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * A mobile network, WiMAX included, qualifies on its own. Wi-Fi qualifies only when
     * HttpUtil.isWifiLogicOn() also returns true.
     */
    public static boolean isAnyPsiDataConnectionAvailable(Context context) {
        return isMobileNetworkAvailable(context) ||
                (isWifiNetworkAvailable(context) && HttpUtil.isWifiLogicOn());
    }

    /**
     * WiMAX is counted by both this method and isWifiNetworkAvailable. Only the active network is
     * examined, so a mobile radio idle behind Wi-Fi gives false.
     */
    public static boolean isMobileNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        return ni != null &&
                (ni.getType() == ConnectivityManager.TYPE_MOBILE || ni.getType() == ConnectivityManager.TYPE_WIMAX) &&
                ni.isAvailable();
    }

    public static boolean isWifiNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        return ni != null &&
                (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_WIMAX) &&
                ni.isAvailable();
    }


    /**
     * Unlike isConnected, a network that is still connecting counts. internetConnectionPresent
     * uses this as the gate before its HEAD request.
     */
    public static boolean isAnyDataNetworkConnectedOrConnecting(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnectedOrConnecting();
    }

    /**
     * Returns a ConnectivityManager TYPE_ constant, or -1 when no network is active.
     */
    public static int getConnectionType(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null ? ni.getType() : -1;
    }

    public static boolean isConnected(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Returns null when WInstallerApp reports no OEM launcher strategy. Otherwise it returns a
     * pack with the fixed id OEM, named after the device manufacturer, with launcher component and
     * icon taken from that strategy.
     */
    public static PackInfo getOemPack() {
        LauncherStrategy ls = WInstallerApp.getOEMLauncherStrategy();
        PackInfo pi = null;

        if (ls != null) {
            pi = new PackInfo();
            pi.id = "OEM";
            pi.setOemLauncher(ls.getComponentName());
            pi.oemIconResource = ls.getIconResource();
            pi.name = android.os.Build.MANUFACTURER;
        }

        return pi;
    }

    /**
     * A device is headless when its lowercased model starts with any entry of the
     * headless_id_devices array. Entries are compared as written, so only lower-case entries can
     * match.
     */
    public static boolean isHeadlessClient() {
        boolean headless = false;
        String model = android.os.Build.MODEL.toLowerCase();
        log.d("isHeadlessClient(): model = " + model);
        if (model != null) {
            String[] headlessArray = Util.getApplication().getResources().getStringArray(R.array.headless_id_devices);

            for (int i = 0; i < headlessArray.length; i++) {
                if (model.startsWith(headlessArray[i])) {
                    headless = true;
                    break;
                }
            }
        }

        return headless;
    }

    /** Returns true if any network is available. */
    public static boolean isAnyDataNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isAvailable();
    }

    /**
     * Does an app of the given package have multiple parent packs.
     * @return true if more than one app row has the given package
     */
    public static boolean appHasMultipleParents(Context c, String packageName) {
        Cursor cur = c.getContentResolver().query(ContentProvider.URI,
                new String[] {"_id"}, "package=?", new String[] {packageName}, null);

        try {
            return cur.getCount() > 1;
        } finally {
            cur.close();
        }
    }

    /**
     * Returns the packName of every row for the package, sorted by packName. The array is sized
     * from getCount, so it is empty when no row matches.
     */
    public static String[] getParentPacksForApp(Context c, String packageName) {
        Cursor cur = c.getContentResolver().query(ContentProvider.URI,
                new String[] {"packName"}, "package=?", new String[] {packageName}, "packName");

        try {
            String[] names = new String[cur.getCount()];
            int index = cur.getColumnIndex("packName");
            if (cur.moveToFirst()) {
                int i = 0;
                do {
                    names[i++] = cur.getString(index);
                } while (cur.moveToNext());
            }
            return names;
        } finally {
            cur.close();
        }
    }

    /**
     * Converts the raw value to degrees. The factor 90/(360*60*60) reduces to 1/14400, so the open
     * bound of plus or minus 1296000 maps to just inside plus or minus 90 degrees; 518400 becomes
     * 36.0. Out-of-range values and non-CDMA locations give NaN.
     */
    public static double getCdmaBaseStationLatitude(CellLocation cellLocation) {
        double bsLat = Double.NaN;
        CdmaCellLocation cdmaLocation;
        if (cellLocation instanceof CdmaCellLocation) {
            cdmaLocation = (CdmaCellLocation) cellLocation;
            if (cdmaLocation.getBaseStationLatitude() < 1296000 && cdmaLocation.getBaseStationLatitude() > -1296000) {
                bsLat = cdmaLocation.getBaseStationLatitude();
                bsLat = (90.0 * bsLat) / (360.0 * 60 * 60);  // scale to 90 degrees
            }
        }
        return bsLat;
    }

    /**
     * Same conversion for longitude: 180/(720*60*60) is also 1/14400, and the bound of plus or
     * minus 2592000 corresponds to plus or minus 180 degrees; -1440000 becomes -100.0.
     */
    public static double getCdmaBaseStationLongitude(CellLocation cellLocation) {
        double bsLng = Double.NaN;

        CdmaCellLocation cdmaLocation;

        if (cellLocation instanceof CdmaCellLocation) {
            cdmaLocation = (CdmaCellLocation) cellLocation;
            if (cdmaLocation.getBaseStationLongitude() < 2592000 && cdmaLocation.getBaseStationLongitude() > -2592000) {
                bsLng = cdmaLocation.getBaseStationLongitude();
                bsLng = (180.0 * bsLng) / (720.0 * 60 * 60);  // scale to 180 degrees
            }
        }
        return bsLng;
    }

    /**
     * Builds a Location from the serving cell only when both coordinates convert. A null cell, a
     * non-CDMA cell or an out-of-range value returns null. The provider name is the fixed string
     * CDMA_BS.
     */
    public static Location getCdmaBaseStationLocation() {
        Location location=null;

        TelephonyManager tm =
                (TelephonyManager) Util.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        CellLocation cellLocation = tm.getCellLocation();

        if (cellLocation!=null) {
            double lat = getCdmaBaseStationLatitude(cellLocation);
            double lng = getCdmaBaseStationLongitude(cellLocation);

            if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                location = new Location("CDMA_BS");
                location.setLatitude(lat);
                location.setLongitude(lng);
            }
        }

        return location;
    }

    /**
     * These carrier checks compare the getCarrier result case-sensitively, while isUseMagForUri
     * ignores case.
     */
    public static boolean isSprintCarrier(){
        return getCarrier().equals(Util.SPRINT_CARRIER_DISPLAY_NAME);
    }

    public static boolean isBoostMobileCarrier(){
        return getCarrier().equals(Util.BOOST_CARRIER_DISPLAY_NAME);
    }

    public static boolean isVirginMobileCarrier(){
        return getCarrier().equals(Util.VIRGINMOBILE_CARRIER_DISPLAY_NAME);
    }

    /**
     * Every carrier other than SPRINT_CARRIER_DISPLAY_NAME counts as prepaid, including the
     * default name returned when the realm is unknown.
     */
    public static boolean isPrepaid(){
        return !getCarrier().equals(Util.SPRINT_CARRIER_DISPLAY_NAME);
    }

    // Returns false for models listed in unforced_default_devices, true otherwise.
    public static boolean forceDefaultPackInstall() {
        boolean pleaseDo = true;
        boolean noForce = false;

        String manu = android.os.Build.MANUFACTURER.toLowerCase();
        String model = android.os.Build.MODEL.toLowerCase();
        String carrier = getCarrier().toLowerCase().replace(" ", "");
        if (model != null) {
            log.d("forceDefaultPackInstall(): carrier = " + carrier + " manufacturer = " + manu + " model = " + model);

            // Prefix match on the lowercased model, as in isHeadlessClient; the first match
            // returns false.
            String[] noForceArray = Util.getApplication().getResources().getStringArray(R.array.unforced_default_devices);

            for (int i = 0; i < noForceArray.length; i++) {
                if (model.startsWith(noForceArray[i])) {
                    return noForce;
                }
            }
        }

        return pleaseDo;
    }

    /**
     * Cached carrier name. The default name is not treated as final, so getCarrier redoes the
     * realm lookup on every call until a listed realm or the MVNO rule matches.
     */
    private static String sCarrier = null;

    /**
     * Determines the carrier display name from the realm of the NAI, using the
     * realm/name pairs of the realms resource array.
     * If no match is found, "Mobile" is returned.
     */
    public static String getCarrier() {

        if (sCarrier == null || sCarrier.equalsIgnoreCase(DEFAULT_CARRIER_DISPLAY_NAME)){

            String carrierDisplayName = null;
            String sNAI = Util.getNai();
            String sRealm = null;

            if (sNAI != null){

                try {
                    Resources res = getApplication().getResources();
                    // The realm is everything after the first "@", which getNai guarantees is
                    // present: "user@abc" gives "abc".
                    sRealm = sNAI.substring(sNAI.indexOf("@") +1).trim();

                    // The realms array holds pairs: each even index is a realm and the next odd
                    // index its display name. Realms are compared ignoring case.
                    String[] realms_array = res.getStringArray(R.array.realms);
                    for(int i=0, len = realms_array.length; i < len; i=i+2) {
                        if(sRealm.equalsIgnoreCase(realms_array[i])){
                            carrierDisplayName = realms_array[i+1];
                            break;
                        }
                    }

                    if (carrierDisplayName == null){
                        // Unlisted realms under the carrier domain are treated as MVNO.
                        if (sNAI.trim().endsWith("carrier.example")){
                            carrierDisplayName = Util.MVNO_CARRIER_DISPLAY_NAME;
                        }
                    }
                }
                catch (Exception e) {
                    log.e("Error retrieving Carrier Info from the Realm Array", e);
                }
                finally {
                    if (carrierDisplayName == null) {
                        log.w("Carrier not found by using Realm: " + sRealm);
                    }
                }
            }

            // Falling back to DEFAULT leaves sCarrier equal to the value the entry condition
            // reloads on, so the lookup repeats on the next call.
            if (carrierDisplayName == null){
                sCarrier = Util.DEFAULT_CARRIER_DISPLAY_NAME;
            }
            else{
                sCarrier = carrierDisplayName;
            }
        }
        log.v("Carrier:" + sCarrier);
        return sCarrier;
    }

    /**
     * Tries up to three launch routes in order: the ZONE_INTENT action, then an explicit activity
     * in the new zone package, then one in the old package. Each route runs only if the one before
     * threw ActivityNotFoundException. A failure of the last route propagates to the caller.
     */
    public static void launchZoneApp(Context context)
    
    {
        try
        {
            Intent intent = new Intent(ZONE_INTENT);
            intent.putExtra(ZONE_EXTRA, "com.evdaro.w.installer");
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {            
            try
            {                
                Intent ActIntent = new Intent();
                ActIntent.setAction("com.evdaro.zone.DSA_ACTIVITY");
                ActIntent.setClassName(zone_package_new,
                                        "com.evdaro.zone.PageMain");
                ActIntent.setType("vnd.sprint.zone/vnd.sprint.zone.main");
                ActIntent.putExtra(ZONE_EXTRA, "com.evdaro.w.installer");
                context.startActivity(ActIntent);
            }	
            catch (ActivityNotFoundException e1)
            {
                Intent ActIntent = new Intent();
                ActIntent.setClassName(zone_package_old,
                                        "com.evdaro.dsa.PageMain");
                ActIntent.setAction("com.evdaro.dsa.DSA_ACTIVITY");
                ActIntent.setType("vnd.sprint.dsa/vnd.sprint.dsa.main");
                ActIntent.putExtra(ZONE_EXTRA, "com.evdaro.w.installer");
                context.startActivity(ActIntent);
            }     
        }
    }

    /**
     * Returns Carrier Folder ID for PSI servers. Check the configuration file for psi_service_pack_folder 
     * setting which overrides any defined values in the returned arrays.
     * @return carrier Folder ID for PSI servers
     */
    public static String getCarrierFolderId() {

        String carrier = getCarrier();
        String carrierFolderId = null;

        try {
            Resources res = getApplication().getResources();

            // A non-blank psi_service_pack_folder entry overrides the carrier array
            String configFolder = res.getString(R.string.psi_service_pack_folder);

            // A blank psi_service_pack_folder means no override, so the carrier is looked up in
            // carrier/folder pairs laid out like the realms array.
            if (configFolder.trim().equals("")){

                // Look up the carrier in the carrier/folder pairs
                String[] carrier_folder_id_array = res.getStringArray(R.array.carrier_folder_id);

                for (int i=0, len = carrier_folder_id_array.length; i < len; i=i+2) {
                    if(carrier.equalsIgnoreCase(carrier_folder_id_array[i])){
                        carrierFolderId = carrier_folder_id_array[i+1];
                        break;
                    }
                }
            }
            else {
                carrierFolderId = res.getString(R.string.psi_service_pack_folder);
            }

        }
        catch (Exception e) {
            log.e("Error retrieving Carrier Folder ID from the Carrier Folder ID Array", e);
        }
        finally {
            // When no pair matches or an exception occurs, the configured string is used anyway.
            // In the lookup path that string is blank, so an unmatched carrier yields the blank
            // value.
            if (carrierFolderId == null) {
                Resources res = getApplication().getResources();
                carrierFolderId = res.getString(R.string.psi_service_pack_folder);
                log.w("Carrier PSI Folder ID not found by using the Carrier: " + carrier); 
            }
        }
        return carrierFolderId;
    }

    // returns true for Samsung devices on API 16 or later and for Motorola XT1056 / XT1031
    public static boolean deviceImplementsAndr262() {
        String model = android.os.Build.MODEL.toLowerCase();
        String manu = android.os.Build.MANUFACTURER.toLowerCase();

        // The manufacturer is compared exactly after lowercasing, while models are compared by
        // prefix, so any suffix after the listed prefixes also matches.
        return ((manu.equals("samsung") && android.os.Build.VERSION.SDK_INT >= 16) || model.startsWith("xt1056") || model.startsWith("xt1031"));
    }

    public static boolean isHtcDevice() {
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("htc");
    }

    public static boolean isMotoMB855() {
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("motorola") && android.os.Build.MODEL.equalsIgnoreCase("MB855");
    }

    public static NotificationManager getNotificationManager(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Detect whether to check for the default pack
     * 
     * @return boolean
     */
    public static boolean shouldMakeDefaultPackCheck() {
        // Returns true only when DownloadService has no default pack waiting and Preferences
        // records that none was installed.
        ServicePack sp = DownloadService.hasDefaultPackToInstall(getApplication());

        return  (sp==null && !Preferences.wasDefaultPackInstalled() ) ? true : false;
    }

    /**
     * get file total length from HttpResponse
     */
    public static int getFileTotalSize(HttpResponse resp) {
        // For a 200 response, the total comes from the content-length header. For a 206 response,
        // it is the number after the last "/" of Content-Range, so "bytes 500-999/2000" gives
        // 2000. Other statuses or a missing header give 0.
        int len = 0;
        if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            Header lenh = resp.getFirstHeader("content-length");
            if (lenh != null) {
                len = Integer.parseInt(lenh.getValue());
                log.d("getFileTotalSize(): 200-SP size=" + len);
            }
        } else if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
            Header lenh = resp.getLastHeader("Content-Range");
            if (lenh != null) {
                String contentRange = lenh.getValue();
                String size = contentRange.substring(contentRange.lastIndexOf("/") + 1, contentRange.length());
                len = Integer.parseInt(size);
                log.d("getFileTotalSize(): contentRange:" + contentRange + " 206-SP size=" + len);
            }
        }
        return len;
    }

    /**
     * get filename from HttpResponse
     */
    public static String getResponseFileName(HttpResponse resp) {

        // Prefers the first double-quoted value; without quotes, it takes everything after
        // filename=. A header of attachment; filename="a.zip" gives a.zip, and attachment;
        // filename=b.zip gives b.zip. With no header or neither form, the result is an empty
        // string.
        Header header = resp.getFirstHeader("Content-Disposition");
        if (header != null) {
            String disposition = header.getValue();
            String[] names = disposition.split("\"");

            if (names.length >= 2) {
                return names[1];
            }
            names = disposition.split("filename=");
            if (names.length >= 2) {
                return names[1];
            }
        }
        return "";
    }

    /**
     * gets Last-Modified from HttpResponse
     */
    public static String getLastModified(HttpResponse resp) {

        // The header text is returned unparsed; an empty string stands for a missing header.
        Header header = resp.getFirstHeader("Last-Modified");
        if (header != null) {
            return header.getValue();
        }
        return "";
    }

    /**
     * For a 206 response, the start offset is the number between "bytes " and the first "-":
     * "bytes 500-999/2000" gives 500. A 200 response starts at 0, as do other statuses and a
     * missing header.
     */
    public static int getStartByte(HttpResponse resp){
        int len = 0;
        if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

        } else if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
            Header lenh = resp.getLastHeader("Content-Range");
            if (lenh != null) {
                String contentRange = lenh.getValue();
                String size = contentRange.substring(contentRange.indexOf("bytes ") + 6, contentRange.indexOf("-"));
                len = Integer.parseInt(size);
            }
        }
        return len;
    }

    /**
     * The class name is the package name concatenated with componentClass, so a class relative to
     * the package is passed with its leading dot: ".ui.Main" under package p gives p.ui.Main. The
     * setting is written only when it differs, and DONT_KILL_APP keeps the process running.
     */
    public static void componentDisable(Context context, String componentClass){

        String packageName = context.getApplicationContext().getPackageName();

        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(packageName, packageName+componentClass);

        if(pm.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED){

            pm.setComponentEnabledSetting(componentName,
                                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
                                                PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Same as the string overload, but uses the class's fully qualified name; the component is
     * still looked up under this app's package name.
     */
    public static void componentDisable(Context context, Class<?> componentClass){

        String packageName = context.getApplicationContext().getPackageName();

        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(packageName, componentClass.getName());

        if(pm.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED){

            pm.setComponentEnabledSetting(componentName,
                                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
                                                PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Mirrors the string componentDisable. A component left at its manifest default reports
     * DEFAULT, which differs from ENABLED, so it is written explicitly.
     */
    public static void componentEnable(Context context, String componentClass){

        String packageName = context.getApplicationContext().getPackageName();

        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(packageName, packageName+componentClass);

        if(pm.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED){

            pm.setComponentEnabledSetting(componentName,
                                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
                                                PackageManager.DONT_KILL_APP);
        }
    }

    public static void componentEnable(Context context, Class<?> componentClass){

        String packageName = context.getApplicationContext().getPackageName();

        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(packageName, componentClass.getName());

        if(pm.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED){

            pm.setComponentEnabledSetting(componentName,
                                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
                                                PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Presence test: getPackageInfo throws NameNotFoundException for an absent package.
     * GET_ACTIVITIES only makes it also load activity info, which is discarded.
     */
    public static boolean hasInstall(String queryPackageName, Context context){
        boolean app_installed = false;
        PackageManager pm = context.getPackageManager();

        try {
            pm.getPackageInfo(queryPackageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        return app_installed;
    }
    /**
     * Formats bytes as a dump with lineSize columns and three lines per row. The first line shows
     * printable ASCII as characters and other bytes as signed decimals, the second shows hex, and
     * the third shows zero-padded signed decimals. With lineSize 4 and bytes 65 and -1, row "1)"
     * shows A and -1, then 0x41 and 0xFF, then 0065 and -001.
     */
    public static String toStringHexInt(byte[] b, int lineSize) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        String s = null;

        ArrayList<String> strVector = new ArrayList<String>();
        ArrayList<String> hexVector = new ArrayList<String>();
        ArrayList<Integer> intVector = new ArrayList<Integer>();

        for (int i = 0; i < b.length; i++) {
            int d = (int) b[i];

            intVector.add(new Integer(d));
            if ((d >= 32) && (d <= 126))
                s = String.valueOf((char) d);
            else
                s = String.valueOf(d);

            strVector.add(s);
            // Negative bytes sign-extend to eight hex digits, and the last two digits are the
            // byte's own value: -1 gives "FFFFFFFF", trimmed to "FF".
            if (d < 0)
                hexVector.add(Integer.toHexString(d).toUpperCase().substring(6));
            else
                hexVector.add(Integer.toHexString(d).toUpperCase());
        }

        int nbrLines = 0;

        // The row count is the ceiling of length over lineSize: 10 bytes at 4 per line give 3
        // rows, the last holding 2 bytes.
        if (b.length % lineSize == 0)
            nbrLines = b.length / lineSize;
        else
            nbrLines = (b.length / lineSize) + 1;

        for (int rows = 0; rows < nbrLines; rows++) {

            ps.format("%4d) ", rows + 1);
            for (int cols = 0; cols < lineSize; cols++) {
                int cell = (rows * lineSize) + cols;
                ps.format("%4s ", strVector.get(cell));
                // Ends the last row at the final byte so the index does not run past the end of
                // the lists.
                if (cell + 1 == b.length)
                    break;
            }

            ps.println("");
            ps.format("%6s", " ");
            for (int cols = 0; cols < lineSize; cols++) {
                int cell = (rows * lineSize) + cols;
                ps.format("0x%2s ", hexVector.get(cell));
                if (cell + 1 == b.length)
                    break;
            }

            ps.println("");
            ps.format("%6s", " ");
            for (int cols = 0; cols < lineSize; cols++) {
                int cell = (rows * lineSize) + cols;
                ps.format("%04d ", intVector.get(cell));
                if (cell + 1 == b.length)
                    break;
            }
            ps.println("");
        }

        return new String(baos.toByteArray());
    }
}
