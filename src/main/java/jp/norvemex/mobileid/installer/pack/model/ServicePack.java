/*
 * A serializable record of one installable pack: its identity, display text, support contacts,
 * media links, lists of keywords, devices and categories, state flags and a pack type. Most
 * members are plain accessors; the derived values are a description that is never handed out as
 * null, a hex namespace prefix computed once and then cached, a failure test on the status text,
 * and a minimal validity check that needs both id and title. The icon bitmap is the one field kept
 * out of serialization.
 */
package jp.norvemex.mobileid.installer.pack.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.Random;
import java.util.Vector;

public class ServicePack
    implements Serializable, Listable
{
    private String id = "";
    private String licenseId = null;
    private String title = "";
    private String description = "";
    private String version = "";
    private String iconUrl = null;
    private String downloadUrl = null;
    private String notifyUrl = null;
    private Vector<String> keywords = null;
    private Vector<String> devices = null;
    private Vector<String> categories = null;
    private boolean purchasedFlag = false;
    private String supportName = null;
    private String supportWebsite = null;
    private String supportEmail = null;
    private String supportPhone = null;
    private String screenShot1 = null;
    private String screenShot2 = null;
    private String downloadFilePath = null;
    private String videoUrl = null;
    private String status = null;
    private String source = null;
    private String cost = null;
    private String namespacePrefix = null;
    /**
     * Defaults to false until setLocked is called.
     */
    private boolean locked;
    /**
     * Default used when nothing sets a type; the subclass constructor replaces it through
     * PackType.parse, which also falls back to SWITCHABLE.
     */
    private PackType packType = PackType.SWITCHABLE;
    /**
     * Transient, so the bitmap is not written with the rest of the object and is null again after
     * deserialization until setIconBitmap runs.
     */
    private transient Bitmap iconBitmap = null;
    private boolean defaultPack = false;
    public String detailsIntent;
    public String installIntent;
    public int downloadPercent;

    /**
     * Each constant carries the lowercase text that parse matches against and get returns.
     */
    public enum PackType {
        SWITCHABLE("switchable"),
        CONTENTONLY("contentonly"),
        CONTENTOVERLAY("contentoverlay"),
        ENTERPRISE("enterprise"),
        CORE("core");

        private final String type;

        private PackType(String type) {
            this.type = type;
        }

        public String get() {
            return type;
        }

        /**
         * Overloads rather than overrides Object.equals and compares the text values; passing null
         * throws NullPointerException.
         */
        public boolean equals(PackType packType) {
            return type.equals(packType.type);
        }

        /**
         * Matches without regard to case, so "Core" gives CORE and "ENTERPRISE" gives ENTERPRISE;
         * null, empty or unrecognised text such as "legacy" all give SWITCHABLE instead of
         * failing.
         */
        public static PackType parse(String value) {
            if (value==null || value.length()==0) {
                return SWITCHABLE;
            }
            if (value.equalsIgnoreCase(SWITCHABLE.get())) {
                return SWITCHABLE;
            }
            if (value.equalsIgnoreCase(CONTENTONLY.get())) {
                return CONTENTONLY;
            }
            if (value.equalsIgnoreCase(CONTENTOVERLAY.get())) {
                return CONTENTOVERLAY;
            }
            if (value.equalsIgnoreCase(ENTERPRISE.get())) {
                return ENTERPRISE;
            }
            if (value.equalsIgnoreCase(CORE.get())) {
                return CORE;
            }
            return SWITCHABLE;
        }
    };

    /**
     * setDescription accepts null, so a null is swapped for an empty string and stored back, and
     * later calls see the stored value.
     */
    public String getDescription() {
        if (description == null) {
            description = "";
        }
        return this.description;
    }

    public Vector<String> getDevices() {
        return this.devices;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public String getDownloadFilePath() {
        return this.downloadFilePath;
    }

    public Vector<String> getCategories() {
        return this.categories;
    }

    public Bitmap getIconBitmap() {
        return this.iconBitmap;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public String getId() {
        return this.id;
    }

    public Vector<String> getKeywords()
    {
        return this.keywords;
    }

    public String getLicenseId()
    {
        return this.licenseId;
    }

    public String getNotifyUrl()
    {
        return this.notifyUrl;
    }

    public boolean getPurchasedFlag()
    {
        return this.purchasedFlag;
    }

    public String getSupportEmail()
    {
        return this.supportEmail;
    }

    public String getSupportName()
    {
        return this.supportName;
    }

    public String getSupportPhone()
    {
        return this.supportPhone;
    }

    public String getSupportWebsite()
    {
        return this.supportWebsite;
    }

    public String getTitle()
    {
        return this.title;
    }

    public String getVersion()
    {
        return this.version;
    }

    public void setCategories(Vector<String> categories)
    {
        this.categories = categories;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setDevices(Vector<String> devices)
    {
        this.devices = devices;
    }

    public void setDownloadUrl(String downloadUrl)
    {
        this.downloadUrl = downloadUrl;
    }
    public void setDownloadFilePath(String downloadFilePath)
    {
        this.downloadFilePath = downloadFilePath;
    }
    public void setIconBitmap(Bitmap iconBitmap)
    {
        this.iconBitmap = iconBitmap;
    }

    public void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setKeywords(Vector<String> keywords)
    {
        this.keywords = keywords;
    }

    public void setLicenseId(String licenseId)
    {
        this.licenseId = licenseId;
    }

    public void setNotifyUrl(String notifyUrl)
    {
        this.notifyUrl = notifyUrl;
    }

    public void setPurchasedFlag(boolean purchasedFlag)
    {
        this.purchasedFlag = purchasedFlag;
    }

    public void setSupportEmail(String supportEmail)
    {
        this.supportEmail = supportEmail;
    }

    public void setSupportName(String supportName)
    {
        this.supportName = supportName;
    }

    public void setSupportPhone(String supportPhone)
    {
        this.supportPhone = supportPhone;
    }

    public void setSupportWebsite(String supportWebsite)
    {
        this.supportWebsite = supportWebsite;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    /**
     * Returns the fixed value 1 for the Listable interface, whatever the pack's state.
     */
    @Override
    public int getType()
    {
        return 1;
    }

    public String getScreenShot1()
    {
        return screenShot1;
    }

    public void setScreenShot1(String screenShot1)
    {
        this.screenShot1 = screenShot1;
    }

    public String getScreenShot2()
    {
        return screenShot2;
    }

    public void setScreenShot2(String screenShot2)
    {
        this.screenShot2 = screenShot2;
    }

    public String getVideoUrl()
    {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl)
    {
        this.videoUrl = videoUrl;
    }
    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public boolean isDefaultPack() {
        return this.defaultPack;
    }

    public void setDefaultPack(boolean isDefaultPack) {
        this.defaultPack = isDefaultPack;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * The prefix test is case-sensitive: "FAILED_DOWNLOAD" counts as a failure, "failed" does not,
     * and a null status counts as no failure.
     */
    public boolean hasFailureStatus() {
        if (this.status == null) {
            return false;
        }
        return this.status.startsWith("FAIL");
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public void setPackType(PackType packType) {
        this.packType = packType;
    }

    public PackType getPackType()
    {
        return this.packType;
    }

    /**
     * Computed on the first call and cached, so changing the id or title afterwards leaves the
     * prefix as it was; the cached value is also serialized with the object.
     */
    public String getNamespacePrefix() {

        if (this.namespacePrefix == null) {
            int value = 0;
            // Uses the id's hash when the id is not null, otherwise the title's hash, and only
            // when both are null a random int; an id of "abc" hashes to 96354, giving "17862".
            if (this.getId()!=null) {
                value = getId().hashCode();
            } else if (this.getTitle()!=null) {
                value = getTitle().hashCode();
            } else {
                value = new Random().nextInt();
            }

            // Negative hashes become eight hex digits in two's complement form, for example -1
            // gives "ffffffff".
            this.namespacePrefix = Integer.toHexString(value);
        }

        return this.namespacePrefix;
    }

    /**
     * Both id and title must be non-null and non-empty.
     */
    public boolean passesMinimumValidation() {
        if (getId() == null || getId().length() <= 0) {
            // don't have Id
            return false;
        }
        else if (getTitle() == null || getTitle().length() <= 0) {
            // dont have Title
            return false;
        }
        return true;
    }

    /**
     * Lists title, status, source, id and pack type in that order; null fields print as "null".
     */
    @Override
    public String toString() {
        String packString = "";

        packString += "ServicePack: ";
        packString += "title=" + getTitle() + " ";
        packString += "status=" + getStatus() + " ";
        packString += "source=" + getSource() + " ";
        packString += "id=" + getId() + " ";
        packString += "packType=" + getPackType();

        return packString;
    }

}
