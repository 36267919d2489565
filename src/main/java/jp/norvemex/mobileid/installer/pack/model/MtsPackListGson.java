/*
 * Gson data holder for the pack list JSON: a list of PackMts entries, each holding a PackInfo that
 * describes the pack and a list of Content items. Beside its annotated JSON fields, Content keeps
 * local values that have no JSON key annotation: a stored file path, an installed-by-other-pack
 * flag and an InstallStatus with a reason code and text. It exposes these through
 * ReportableContentAware. Most list getters create and keep an empty Vector on first call, so
 * callers can iterate without null checks. dump() walks the tree from the top and writes it
 * through log.d.
 */
package jp.norvemex.mobileid.installer.pack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportableContentAware;

/**
 * モバイルMTSサーバのpackListJsonのPOJO
 */
public class MtsPackListGson implements Serializable {
    /** MTS Client package name*/
    public static final String ID_CLIENT_PACKAGE_NAME = "com.evdaro.w.installer";
    /**
     * Shared by every nested class here for dump output and for the verbose reason-code line.
     */
    public static final transient Logger log = Logger.getLogger(MtsPackListGson.class);

    @SerializedName("packList")
    private Vector<PackMts> mPackList;

    /**
     * Returns the list as deserialized, which is null when the JSON had no "packList" key, unlike
     * the lazily created lists in the nested classes.
     */
    public Vector<PackMts> getPackList() {
        return mPackList;
    }

    /**
     * Logs the whole tree at log.d. Top-level content entries use the shallow dump(false) indent,
     * while the lists inside PackInfo use dump(true).
     */
    public void dump() {
        log.d("************* MtsPackListGson dump start. ******************");
        // A null pack list prints only the start and end banner lines.
        if (mPackList != null) {
            for (int i = 0; i < mPackList.size(); i++) {
                log.d("** mPackList.get(" + i + ") dump start **");
                mPackList.get(i).dump();
                log.d("** mPackList.get(" + i + ") dump end   **");
            }
        }
        log.d("************* MtsPackListGson dump end.   ******************");
    }

    /**
     * One pack entry: its descriptive PackInfo and the Content items listed directly under it.
     */
    public class PackMts implements Serializable {
        @SerializedName("packInfo")
        private PackInfo mPackInfo;
        @SerializedName("content")
        private Vector<Content> mContent;

        public PackInfo getPackInfo() {
            return mPackInfo;
        }

        public void setPackInfo(PackInfo packInfo) {
            this.mPackInfo = packInfo;
        }

        /**
         * Creates and keeps an empty Vector when "content" was absent, so a caller's additions
         * stay on this pack.
         */
        public Vector<Content> getContent() {
            if (mContent == null) {
                mContent = new Vector<Content>();
            }
            return mContent;
        }

        /**
         * Null parts are skipped silently, so a pack with neither part logs nothing between its
         * caller's banners.
         */
        public void dump() {
            if (mPackInfo != null) {
                log.d("**** mPackInfo dump start  ****");
                mPackInfo.dump();
                log.d("**** mPackInfo dump end    ****");
            }
            if (mContent != null) {
                for (int i = 0; i < mContent.size(); i++) {
                    log.d("**** mContent.get(" + i + ") dump start  ****");
                    mContent.get(i).dump(false);
                    log.d("**** mContent.get(" + i + ") dump end    ****");
                }
            }
        }

        /**
         * Inside PackMts the simple name PackInfo resolves to this nested class, not to the
         * top-level PackInfo model in the same package; it holds pack metadata plus separate
         * Content lists for terms, logo, icon and screenshot entries.
         */
        public class PackInfo implements Serializable {
            @SerializedName("packId")
            private String mId;
            @SerializedName("name")
            private String mName;
            @SerializedName("desc")
            private String mDesc;
            @SerializedName("ver")
            private String mVersion;
            @SerializedName("tandc")
            private Vector<Content> mTandCList;
            @SerializedName("logo")
            private Vector<Content> mLogoList;
            @SerializedName("icon")
            private Vector<Content> mIconList;
            @SerializedName("screenshot")
            private Vector<Content> mScreenshotList;
            @SerializedName("author")
            private Vector<Author> mAuthorList;
            @SerializedName("attributes")
            private Attributes mAttributes;

            public String getId() {
                return mId;
            }

            public String getName() {
                return mName;
            }

            public String getDesc() {
                return mDesc;
            }

            public String getVersion() {
                return mVersion;
            }

            /**
             * Each list getter here stores the empty Vector it creates, so once one has run, dump
             * prints that list as an empty block instead of leaving it out.
             */
            public Vector<Content> getTandCList() {
                if (mTandCList == null) {
                    mTandCList = new Vector<Content>();
                }
                return mTandCList;
            }

            public Vector<Content> getLogoList() {
                if (mLogoList == null) {
                    mLogoList = new Vector<Content>();
                }
                return mLogoList;
            }

            public Vector<Content> getIconList() {
                if (mIconList == null) {
                    mIconList = new Vector<Content>();
                }
                return mIconList;
            }

            public Vector<Content> getScreenshotList() {
                if (mScreenshotList == null) {
                    mScreenshotList = new Vector<Content>();
                }
                return mScreenshotList;
            }

            public Vector<Author> getAuthorList() {
                if (mAuthorList == null) {
                    mAuthorList = new Vector<Author>();
                }
                return mAuthorList;
            }

            public Attributes getAttributes() {
                return mAttributes;
            }

            /**
             * Scalar fields print with a six-space indent, each list item is wrapped in a numbered
             * block, and lists still null are skipped, so the output depends on which getters have
             * already run.
             */
            public void dump() {
                log.d("      packId = " + mId);
                log.d("      name = " + mName);
                log.d("      desc = " + mDesc);
                log.d("      ver = " + mVersion);
                if (mTandCList != null) {
                    log.d("      tandc = {");
                    for (int i = 0; i < mTandCList.size(); i++) {
                        log.d("        (" + i + ") = {");
                        mTandCList.get(i).dump(true);
                        log.d("        },");
                    }
                    log.d("      }");
                }
                if (mLogoList != null) {
                    log.d("      logo = {");
                    for (int i = 0; i < mLogoList.size(); i++) {
                        log.d("        (" + i + ") = {");
                        mLogoList.get(i).dump(true);
                        log.d("        },");
                    }
                    log.d("      }");
                }
                if (mIconList != null) {
                    log.d("      icon = {");
                    for (int i = 0; i < mIconList.size(); i++) {
                        log.d("        (" + i + ") = {");
                        mIconList.get(i).dump(true);
                        log.d("        },");
                    }
                    log.d("      }");
                }
                if (mScreenshotList != null) {
                    log.d("      screenshot = {");
                    for (int i = 0; i < mScreenshotList.size(); i++) {
                        log.d("        (" + i + ") = {");
                        mScreenshotList.get(i).dump(true);
                        log.d("        },");
                    }
                    log.d("      }");
                }
                if (mAuthorList != null) {
                    log.d("      author = {");
                    for (int i = 0; i < mAuthorList.size(); i++) {
                        log.d("        (" + i + ") = {");
                        mAuthorList.get(i).dump();
                        log.d("        },");
                    }
                    log.d("      }");
                }
                if (mAttributes != null) {
                    log.d("      Attributes = {");
                    // The nested Attributes fields are private but readable here because both
                    // classes sit inside MtsPackListGson; the raw strings are printed, not the
                    // parsed booleans.
                    log.d("        pack_id = " + mAttributes.mPackId);
                    log.d("        pack_type = " + mAttributes.mPackType);
                    log.d("        isDefault = " + mAttributes.mIsDefault);
                    log.d("        lockAppUi = " + mAttributes.mLockAppUi);
                    log.d("      }");
                }

            }

            /**
             * Pack-level flags arrive as strings and are turned into booleans only when read.
             */
            public class Attributes implements Serializable {
                @SerializedName("pack_id")
                private String mPackId;
                @SerializedName("pack_type")
                private String mPackType;
                @SerializedName("isDefault")
                private String mIsDefault;
                @SerializedName("lockAppUi")
                private String mLockAppUi;

                public String getPackId() {
                    return mPackId;
                }

                public String getPackType() {
                    return mPackType;
                }

                /**
                 * Boolean.parseBoolean returns true only for "true" in any letter case; null, "1"
                 * or "yes" all give false.
                 */
                public boolean getIsDefault() {
                    return Boolean.parseBoolean(mIsDefault);
                }

                /**
                 * Parsed the same way as getIsDefault: "TRUE" gives true, while a missing
                 * lockAppUi gives false.
                 */
                public boolean getLockAppUi() {
                    return Boolean.parseBoolean(mLockAppUi);
                }
            }

            /**
             * Contact details for one pack author, filled from an element of the "author" array.
             */
            public class Author implements Serializable {
                @SerializedName("dev_id")
                private String mDevId;
                @SerializedName("name")
                private String mName;
                @SerializedName("email")
                private String mEmail;
                @SerializedName("url")
                private String mUrl;
                @SerializedName("phone")
                private String mPhone;

                public String getDeviceID() {
                    return mDevId;
                }

                public String getName() {
                    return mName;
                }

                public String getEmail() {
                    return mEmail;
                }

                public String getURL() {
                    return mUrl;
                }

                public String getPhone() {
                    return mPhone;
                }

                /**
                 * The ten-space indent nests these lines under the numbered item lines printed by
                 * PackInfo.dump.
                 */
                public void dump() {
                    log.d("          dev_id = " + mDevId);
                    log.d("          name = " + mName);
                    log.d("          email = " + mEmail);
                    log.d("          url = " + mUrl);
                    log.d("          phone = " + mPhone);
                }
            }
        }

        public class Content implements Serializable, ReportableContentAware {
            /**
             * Holds a single "id" value for a related entry.
             */
            public class Relation implements Serializable {
                @SerializedName("id")
                private String id;

                public String getId() {
                    return id;
                }
            }

            /**
             * Key names for the attributes map; values are read through getAttributeValue and
             * getAttributeObject, and the class has no fields of its own.
             */
            public class Attribute implements Serializable {
                public final static String ATTRIBUTE_MIME_TYPE     = "mimeType";
                public final static String ATTRIBUTE_IS_RINGTONE   = "isRingtone";
                public final static String ATTRIBUTE_IS_NOTIFICATION = "isNotification";
                public final static String ATTRIBUTE_IS_ALARM      = "isAlarm";
                public final static String ATTRIBUTE_IS_DEFAULT_ALARM = "isDefaultAlarm";
                public final static String ATTRIBUTE_IS_DEFAULT_NOTIFICATION = "isDefaultNotification";
                public final static String ATTRIBUTE_ORDER         = "order";
                public final static String ATTRIBUTE_RELATION      = "relation";
                public final static String ATTRIBUTE_DEFAULT       = "default";
                public final static String ATTRIBUTE_REQUIRE_PERMISSION  = "requiresPermission";
                public final static String ATTRIBUTE_PACKAGE = "package";
                public final static String ATTRIBUTE_AUTHORITY = "authority";
                public final static String ATTRIBUTE_PERMISSION = "permissions";
                public final static String ATTRIBUTE_SCHEME = "scheme";
                public final static String ATTRIBUTE_SENDTOURI = "sendToUri";
            }

            /**
             * Values of the "type" field; the type checks below use equalsIgnoreCase, so
             * "Application" matches CONTENT_TYPE_APP.
             */
            public static final String CONTENT_TYPE_APP = "application";
            public static final String CONTENT_TYPE_WALLPAPER = "wallpaper";
            public static final String CONTENT_TYPE_ICON = "icon";
            public static final String CONTENT_TYPE_LAYOUT = "layout";
            public static final String CONTENT_TYPE_RINGTONE = "ringtone";
            public static final String CONTENT_TYPE_CONFIG = "configuration";
            public static final String CONTENT_TYPE_BOOKMARK = "bookmark";
            public static final String CONTENT_TYPE_LOGO = "logo";
            public static final String CONTENT_TYPE_THUMB = "thumb";
            public static final String CONTENT_TYPE_TERMSANDCOND = "TERMSANDCOND";
            public static final String CONTENT_TYPE_SCREENSHOT = "SCREENSHOT";
            public static final String CONTENT_TYPE_PREFERRED_ACTIVITIES = "PREFERREDACTIVITY";

            /** Content ID */
            @SerializedName("id")
            private String mId;
            /** Content Size(byte) */
            @SerializedName("size")
            private String mSize;
            /** Content Download URL */
            @SerializedName("url")
            private String mUrl;
            @SerializedName("md5sum")
            private String mMd5sum;
            @SerializedName("name")
            private String mName;
            @SerializedName("filename")
            private String mFileName;
            @SerializedName("ver")
            private String mVersion;
            @SerializedName("type")
            private String mType;
            /**
             * Free-form attribute object; under Gson's default handling of Object values, a JSON
             * array arrives as an ArrayList, which getPermissionsList relies on.
             */
            @SerializedName("attributes")
            private Map<String, Object> mAttributes;

            /** Flag for other pack installed application. */
            private boolean isInstalledByOtherPack = false;
            /** The Package Name of application.*/
            private String apkPackage;
            /** Save file Path which downloaded from the server. */
            private String filePath;
            /** InstallStatus Object */
            private InstallStatus mInstallStatus = new InstallStatus();

            public String getId() {
                return mId;
            }

            @Override
            public String getContentId() {
                return mId;
            }

            public String getSize() {
                // A missing size reads as the string "0", so Integer.parseInt on the result gives
                // 0 instead of failing on null.
                return (mSize != null) ? mSize : "0";
            }

            public String getURL() {
                return mUrl;
            }

            public String getMd5sum() {
                return mMd5sum;
            }

            public String getName() {
                return mName;
            }

            public String getFileName() {
                return mFileName;
            }

            public void setFileName(String fileName) {
                mFileName = fileName;
            }

            @Override
            public String getVersion() {
                // Replaces a missing version with "" and keeps it, so later reads and dump show ""
                // instead of null.
                if (null == mVersion) {
                    mVersion = "";
                }
                return mVersion;
            }

            public void setVersion(String version) {
                mVersion = version;
            }

            public String getType() {
                return mType;
            }

            @Override
            public boolean isIDClientApp() {
                // True only when the type is "application" in any letter case and apkPackage
                // exactly equals ID_CLIENT_PACKAGE_NAME; a null type or null apkPackage gives
                // false.
                return CONTENT_TYPE_APP.equalsIgnoreCase(getType())
                        && ID_CLIENT_PACKAGE_NAME.equals(apkPackage);
            }

            /**
             * A "logo" type, in any letter case, counts as the switcher icon.
             */
            public boolean isSwitcherIcon() {
                return CONTENT_TYPE_LOGO.equalsIgnoreCase(getType());
            }

            public boolean isIcon() {
                return CONTENT_TYPE_ICON.equalsIgnoreCase(getType());
            }

            public String getAttributeValue(String key) {
                // An absent map, an absent key and a null value all give "", so callers cannot
                // tell these cases from a stored empty string.
                if (mAttributes == null) {
                    return "";
                }
                // Non-string values are converted with String.valueOf, so a boolean true comes
                // back as "true".
                return (mAttributes.get(key) != null) ? String.valueOf(mAttributes.get(key)) : "";
            }

            public Object getAttributeObject(String key) {
                // Returns the raw value, or null when the map or the key is missing.
                if (mAttributes == null) {
                    return null;
                }
                return mAttributes.get(key);
            }

            public void setStoredPath(String path) {
                filePath = path;
            }

            public String getStoredPath() {
                // Returns the path last recorded by setStoredPath; null until that is called.
                return filePath;
            }

            /**
             * Sets isInstalledByOtherPack, which getIsInstalled reads back.
             */
            public void setIsInstalled(boolean isInstalled) {
                this.isInstalledByOtherPack = isInstalled;
            }

            public boolean getIsInstalled() {
                return isInstalledByOtherPack;
            }

            @Override
            public int getInstallReasonCode() {
                // Gives -1 only when no InstallStatus object exists; a status that was never given
                // a code reads 0 from its default.
                return (mInstallStatus != null) ? mInstallStatus.mReasonCode : -1;
            }

            @Override
            public String getInstallReason() {
                // Null both when no status object exists and when no reason has been set.
                return (mInstallStatus != null) ? mInstallStatus.mReason : null;
            }

            public void setInstallReasonCode(int code) {
                // Creates the status holder on demand so the code is not lost; setInstallReason
                // uses the same guard.
                if (mInstallStatus == null) {
                    mInstallStatus = new InstallStatus();
                }
                // Only positive codes are logged, and only when log.isVerboseLoggable() is true. Zero and negative
                // codes are stored without Logger log line.
                if (log.isVerboseLoggable() && code > 0) {
                    log.v("setInstallReasonCode(): contentId = " + getContentId() + ", installReasonCode = " + code);
                }
                mInstallStatus.mReasonCode = code;
            }

            public void setInstallReason(String reason) {
                if (mInstallStatus == null) {
                    mInstallStatus = new InstallStatus();
                }
                mInstallStatus.mReason = reason;
            }

            public boolean containsSentToUri() {
                // True when the "sendToUri" key maps to any non-null value, including an empty
                // string or false.
                return getAttributeObject(Attribute.ATTRIBUTE_SENDTOURI) != null;
            }

            public ArrayList<? extends String> getPermissionsList() {
                // Returns null when the map, the key or an ArrayList value is missing; otherwise
                // the list is returned as it is, without checking the type of each element.
                ArrayList<? extends String> pList = null;
                if (mAttributes != null) {
                    if (mAttributes.get(Attribute.ATTRIBUTE_PERMISSION) != null) {
                        Object o = mAttributes.get(Attribute.ATTRIBUTE_PERMISSION);
                        if (o instanceof ArrayList<?>) {
                            pList = (ArrayList<? extends String>) o;
                        }
                    }
                }
                return pList;
            }

            public void dump(boolean detail) {
                // detail selects a ten-space prefix instead of six, matching how deeply the caller
                // nests these lines.
                String prefix = "      ";
                if (detail) {
                    prefix = "          ";
                }
                log.d(prefix + "id = " + getId());
                log.d(prefix + "size = " + getSize());
                log.d(prefix + "url = " + getURL());
                log.d(prefix + "md5sum = " + getMd5sum());
                log.d(prefix + "name = " + getName());
                log.d(prefix + "filename = " + getFileName());
                log.d(prefix + "version = " + getVersion());
                log.d(prefix + "type = " + getType());
                if (mAttributes != null) {
                    log.d(prefix + "attributes = {");
                    // Entries print in the map's own iteration order, one key per line.
                    for (String key : mAttributes.keySet()) {
                        log.d(prefix + "  " + key + " : " + mAttributes.get(key));
                    }
                    log.d(prefix + "}");
                }
            }

            /**
             * Mutable holder for the reason code (default 0) and the reason text (default null);
             * Content reads and writes its private fields directly.
             */
            public class InstallStatus implements Serializable {

                private int mReasonCode = 0;
                private String mReason = null;

                public int getReasonCode() {
                    return mReasonCode;
                }

                public String getReason() {
                    return mReason;
                }


            }
        } // Content
    } // PackMts

}
