/*
 * Holds one content pack's catalog data as a serializable bean: identifiers, display text, support
 * contacts, media links, download state and flags. ServicePackParser fills it through setters in
 * stages, and ServicePackListAdapter reads it back for display. getType returns 1, which the
 * adapter uses to pick the pack row layout. The icon URL is the one derived value: it is built on
 * first read when no URL was set. The decoded icon bitmap is transient and is not carried through
 * serialization.
 */
package com.evdaro.w.installer.psi;

import android.graphics.Bitmap;

import com.evdaro.w.installer.util.Util;

import java.io.Serializable;
import java.util.Vector;

public class ServicePack implements Serializable, Listable {
    private String id = null;
    private String licenseId = null;
    private String title = null;
    private String description = null;
    private String version = null;
    private String iconUrl = null;
    private String downloadUrl = null;
    private String notifyUrl = null;
    
    /**
     * Lists stay null until a setter supplies them. The setters store the given Vector itself, so
     * later changes the caller makes to it show through here.
     */
    private Vector<String> keywords = null;
    private Vector<String> devices = null;
    private Vector<String> categories = null;
    
    /**
     * Set true by ServicePackParser.parseMore only when the license id was read from a drm element
     * rather than a license element.
     */
    private boolean purchasedFlag = false;
    
    private String supportName = null;
    private String supportWebsite = null;
    private String supportEmail = null;
    private String supportPhone = null;
    private String screenShot1 = null;
	private String screenShot2 = null;
	private String downloadFilePath = null;
	private String videoUrl = null;
	/**
	 * Free-form status text. hasFailureStatus treats any value beginning with FAIL as a failure.
	 */
	private String status = null;
	private String source = null;
	private String cost = null;
	private boolean defaultPack;
	private boolean locked;
	
    /**
     * Transient, so after deserialization this is null and the icon has to be loaded again, for
     * example from getIconUrl.
     */
    private transient Bitmap iconBitmap = null;
    /**
     * Public fields read and written directly, without accessors. Unlike the bitmap, they are
     * serialized with the rest of the object.
     */
    public int downloadPercent;
    public String detailsIntent;
    public String installIntent;


    public String getDescription() {
        return description;
    }


    public Vector<String> getDevices() {
        return devices;
    }


    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDownloadFilePath() {
		return downloadFilePath;
	}

	public Vector<String> getCategories() {
        return categories;
    }


    public Bitmap getIconBitmap() {
        return iconBitmap;
    }


    /**
     * Lazily builds the preview icon URL from the stored content base URL and the pack id, then
     * caches it in iconUrl. For example, id 42 gives the base URL followed by
     * /dme/Preview?t=HS&id=42. A URL set earlier through setIconUrl is returned unchanged, and
     * setting null makes the next call rebuild it.
     */
    public String getIconUrl() {
        if (iconUrl == null) {
            iconUrl = Util.getStoredContentBaseUrl(Util.getApplication()) + "/dme/Preview?t=HS&id=" + id;
        }
        return iconUrl;
    }


    public String getId() {
        return id;
    }


    public Vector<String> getKeywords() {
        return keywords;
    }


    public String getLicenseId() {
        return licenseId;
    }


    public String getNotifyUrl() {
        return notifyUrl;
    }


    public boolean getPurchasedFlag() {
        return purchasedFlag;
    }


    public String getSupportEmail() {
        return supportEmail;
    }


    public String getSupportName() {
        return supportName;
    }


    public String getSupportPhone() {
        return supportPhone;
    }


    public String getSupportWebsite() {
        return supportWebsite;
    }


    public String getTitle() {
        return title;
    }


    public String getVersion() {
        return version;
    }


    public void setCategories(Vector<String> categories) {
        this.categories = categories;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public void setDevices(Vector<String> devices) {
        this.devices = devices;
    }


    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }


    public void setDownloadFilePath(String downloadFilePath) {
		this.downloadFilePath = downloadFilePath;
	}


	public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }


    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }


    public void setId(String id) {
        this.id = id;
    }


    public void setKeywords(Vector<String> keywords) {
        this.keywords = keywords;
    }


    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }


    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }


    public void setPurchasedFlag(boolean purchasedFlag) {
        this.purchasedFlag = purchasedFlag;
    }


    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }


    public void setSupportName(String supportName) {
        this.supportName = supportName;
    }


    public void setSupportPhone(String supportPhone) {
        this.supportPhone = supportPhone;
    }


    public void setSupportWebsite(String supportWebsite) {
        this.supportWebsite = supportWebsite;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public void setVersion(String version) {
        this.version = version;
    }


    /**
     * Returns 1, the value ServicePackListAdapter.getView and getItemViewType treat as a pack row.
     * The adapter treats 0 as a folder and 2 as a placeholder.
     */
    @Override
    public int getType() {
        // pack item
        return 1;
    }


	public String getScreenShot1() {
		return screenShot1;
	}


	public void setScreenShot1(String screenShot1) {
		this.screenShot1 = screenShot1;
	}


	public String getScreenShot2() {
		return screenShot2;
	}


	public void setScreenShot2(String screenShot2) {
		this.screenShot2 = screenShot2;
	}


	public String getVideoUrl() {
		return videoUrl;
	}


	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}


	public String getStatus() {
		return status;
	}


	public void setStatus(String status) {
		this.status = status;
	}


	public String getSource() {
		return source;
	}


	public void setSource(String source) {
		this.source = source;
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


	public void setLocked(boolean locked) {
		this.locked = locked;
	}


	/**
	 * True only for a non-null status whose text starts with FAIL, matched case-sensitively:
	 * FAILED counts, while Failed and null do not.
	 */
	public boolean hasFailureStatus() {
		return status != null && status.startsWith("FAIL");
	}


	public String getCost() {
		return cost;
	}


	public void setCost(String cost) {
		this.cost = cost;
	}

	/**
	 * Summarises title, status, source and id in one line. Null fields print as the word null.
	 */
	@Override
	public String toString() {
		return "ServicePack: title=" + getTitle() + " status=" + getStatus() + " source=" + getSource() + " id=" + getId();
	}
}
