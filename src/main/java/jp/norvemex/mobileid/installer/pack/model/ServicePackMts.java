/*
 * Extends the base pack with the content, icon, logo, terms and screenshot lists that come from a
 * parsed pack entry, plus local icon file paths and flags for UI locking and updates. The mapping
 * constructor copies pack info into the inherited fields and these lists, and always stores the
 * content list. Error queries scan the content list and treat any item whose install reason code
 * is above zero as failed. The same rule drives the status-reporting methods: getPackId,
 * isCorePack, getIDClientReportStatus and getReportableContentList. Most list getters swap a null
 * list for an empty one on first use.
 */
package jp.norvemex.mobileid.installer.pack.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportableContentAware;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportableStatusAware;

public class ServicePackMts extends ServicePack
    implements Serializable, Listable, ReportableStatusAware
{

    private final Logger log = Logger.getLogger(ServicePackMts.class);

    private Vector<MtsPackListGson.PackMts.Content> mtsContentList = new Vector<MtsPackListGson.PackMts.Content>();
    private Vector<MtsPackListGson.PackMts.Content> mtsIconList = new Vector<MtsPackListGson.PackMts.Content>();
    private Vector<MtsPackListGson.PackMts.Content> mtsLogoList = new Vector<MtsPackListGson.PackMts.Content>();
    private Vector<MtsPackListGson.PackMts.Content> mtsTandCList = new Vector<MtsPackListGson.PackMts.Content>();
    private Vector<MtsPackListGson.PackMts.Content> mtsScreenshotList = new Vector<MtsPackListGson.PackMts.Content>();
    /**
     * Both file paths start empty rather than null; iconPath has no default.
     */
    private String iconFilePath = "";
    private String switcherIconFilePath = "";
    private String iconPath;
    /**
     * Read back by getLockAppUi and packContainsUiLockingApp, which return the same value.
     */
    private boolean mLockAppUi = false;  // set from the pack's lockAppUi attribute

    // Flag tracking the update process
    private boolean isUpdateProcess;

    public ServicePackMts()
    {
        super();
    }

    /**
     * mtsPack must not be null. When it has no pack info, only the content list is taken, so id
     * and title keep their defaults and passesMinimumValidation fails.
     */
    public ServicePackMts(MtsPackListGson.PackMts mtsPack) {
        super();

        if (mtsPack.getPackInfo() != null) {

            setId(mtsPack.getPackInfo().getId());

            // A null or empty name becomes "NOTITLE", so a pack whose info has an id still passes
            // the title check.
            if (mtsPack.getPackInfo().getName() == null || mtsPack.getPackInfo().getName().length() == 0 ) {
                setTitle("NOTITLE");
            } else {
                setTitle(mtsPack.getPackInfo().getName());
            }

            setDescription(mtsPack.getPackInfo().getDesc());
            setVersion(mtsPack.getPackInfo().getVersion());

            // Without attributes, the pack type stays SWITCHABLE and the default and lock flags
            // stay false.
            if (mtsPack.getPackInfo().getAttributes() != null) {
                setPackType(ServicePack.PackType.parse(mtsPack.getPackInfo().getAttributes().getPackType()));
                setDefaultPack(mtsPack.getPackInfo().getAttributes().getIsDefault());
                setLockAppUi(mtsPack.getPackInfo().getAttributes().getLockAppUi());
            }

            // Only the first author is used; its name, URL, email and phone fill the four support
            // fields.
            if (mtsPack.getPackInfo().getAuthorList() != null) {
                if (mtsPack.getPackInfo().getAuthorList().size() > 0) {
                    setSupportName(mtsPack.getPackInfo().getAuthorList().firstElement().getName());
                    setSupportWebsite(mtsPack.getPackInfo().getAuthorList().firstElement().getURL());
                    setSupportEmail(mtsPack.getPackInfo().getAuthorList().firstElement().getEmail());
                    setSupportPhone(mtsPack.getPackInfo().getAuthorList().firstElement().getPhone());
                }
            }

            setIconList(mtsPack.getPackInfo().getIconList());

            setLogoList(mtsPack.getPackInfo().getLogoList());
            setTandCList(mtsPack.getPackInfo().getTandCList());
            // The parser's screenshot step runs before the list is stored.
            MtsServicePackParser.reorderScreenShot(mtsPack.getPackInfo().getScreenshotList());
            setScreenshotList(mtsPack.getPackInfo().getScreenshotList());

        }

        // Stored even when pack info is absent; a null content vector is replaced by an empty one
        // when getContentList is first called.
        setContentList(mtsPack.getContent());
    }

    @Override
    public String getPackId() {

        return getId();
    }

    /**
     * Returns null unless this is a core pack that holds an ID client item. Only the first such
     * item decides the result: reason code 3 gives FALSE, code 0 gives TRUE.
     */
    @Override
    public Boolean getIDClientReportStatus()
    {
        if (isCorePack()) {
            for (MtsPackListGson.PackMts.Content content : getContentList()) {
                if (content.isIDClientApp()) {
                    return content.getInstallReasonCode() > 0 ? Boolean.FALSE : Boolean.TRUE;
                }
            }
        }
        return null;
    }

    public void setContentList(Vector<MtsPackListGson.PackMts.Content> contentList) {
        mtsContentList = contentList;
    }

    /**
     * Replaces a null list with a stored empty vector, so callers can iterate without a null
     * check.
     */
    public Vector<MtsPackListGson.PackMts.Content> getContentList() {
        if (mtsContentList == null) {
            mtsContentList = new Vector<MtsPackListGson.PackMts.Content>();
        }
        return mtsContentList;
    }


    /**
     * Builds a new list on each call from content items whose reason code is above zero; codes of
     * zero or below are left out, and the result is empty when nothing failed.
     */
    @Override
    public Collection<ReportableContentAware> getReportableContentList()
    {
        Collection<ReportableContentAware> reportableContentList = new ArrayList<ReportableContentAware>();
        for (ReportableContentAware rca : getContentList()) {
            if (rca.getInstallReasonCode() > 0) {
                reportableContentList.add(rca);
            }
        }
        return reportableContentList;
    }

    public void setIconList(Vector<MtsPackListGson.PackMts.Content> packIconList) {
        mtsIconList = packIconList;
    }

    public Vector<MtsPackListGson.PackMts.Content> getIconList() {
        if (mtsIconList == null) {
            mtsIconList = new Vector<MtsPackListGson.PackMts.Content>();
        }
        return mtsIconList;
    }

    public void setLogoList(Vector<MtsPackListGson.PackMts.Content> logoList) {
        mtsLogoList = logoList;
    }

    public void setTandCList(Vector<MtsPackListGson.PackMts.Content> tandCList) {
        mtsTandCList = tandCList;
    }

    public void setScreenshotList(Vector<MtsPackListGson.PackMts.Content> screenShotList) {
        mtsScreenshotList = screenShotList;
    }

    public Vector<MtsPackListGson.PackMts.Content> getTandCList() {
        if (mtsTandCList == null) {
            mtsTandCList = new Vector<MtsPackListGson.PackMts.Content>();
        }
        return mtsTandCList;
    }

    public Vector<MtsPackListGson.PackMts.Content> getLogoList() {
        if (mtsLogoList == null) {
            mtsLogoList = new Vector<MtsPackListGson.PackMts.Content>();
        }
        return mtsLogoList;
    }

    /**
     * Unlike the other list getters, this one does not replace null, so it can return null after
     * setScreenshotList(null).
     */
    public Vector<MtsPackListGson.PackMts.Content> getScreenshotList() {
        return mtsScreenshotList;
    }

    /**
     * Each content item's type must be non-null, since equalsIgnoreCase is called on it. A match
     * is case-insensitive, so "Layout" counts, and the scan stops at the first failed layout item.
     */
    public boolean packHasLayoutErrors() {
        if (getContentList() != null && getContentList().size() > 0) {
            for (MtsPackListGson.PackMts.Content content:getContentList()) {

                if (content.getType().equalsIgnoreCase("layout")) {
                    if (content.getInstallReasonCode() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first failed layout item in list order, or null when there is none.
     */
    public MtsPackListGson.PackMts.Content getFirstLayoutError() {
        MtsPackListGson.PackMts.Content firstError = null;
        if (getContentList() != null && getContentList().size() > 0) {
            for (MtsPackListGson.PackMts.Content content:getContentList()) {
                if (content.getType().equalsIgnoreCase("layout")) {
                    if (content.getInstallReasonCode() > 0) {
                        return content;
                    }
                }
            }
        }
        return firstError;
    }

    public boolean packHasInstallErrors() {
        if (getContentList() != null && getContentList().size() > 0) {
            for (MtsPackListGson.PackMts.Content content:getContentList()) {
                if (content.getInstallReasonCode() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts items with a reason code above zero; with codes [0, 2, 5] the count is 2, and
     * getFirstError returns the item with code 2.
     */
    public int getContentInstallErrorCount()
    {
        int errors = 0;
        if (getContentList() != null && getContentList().size() > 0) {
            for (MtsPackListGson.PackMts.Content content:getContentList()) {
                if (content.getInstallReasonCode() > 0) {
                    ++errors;
                }
            }
        }
        return errors;
    }

    /**
     * Returns a new list of the failed items in their original order; it is empty rather than null
     * when there are none.
     */
    public ArrayList<MtsPackListGson.PackMts.Content> getContentInstallErrors()
    {
        ArrayList<MtsPackListGson.PackMts.Content> errors = new ArrayList<MtsPackListGson.PackMts.Content>();
        if (getContentList() != null && getContentList().size() > 0) {
            for (MtsPackListGson.PackMts.Content content:getContentList()) {
                if (content.getInstallReasonCode() > 0) {
                    errors.add(content);
                }
            }
        }
        return errors;
    }

    public MtsPackListGson.PackMts.Content getFirstError() {
        MtsPackListGson.PackMts.Content firstError = null;
        if (getContentList() != null && getContentList().size() > 0) {
            for (MtsPackListGson.PackMts.Content content:getContentList()) {
                if (content.getInstallReasonCode() > 0) {
                    return content;
                }
            }
        }
        return firstError;
    }

    public void setIconFilePath(String path) {
        iconFilePath = path;
    }

    public String getIconFilePath() {
        return iconFilePath;
    }

    public void setSwitcherIconFilePath(String path) {
        switcherIconFilePath = path;
    }

    public String getSwitcherIconFilePath() {
        return switcherIconFilePath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getIconPath() {
        return iconPath;
    }

    /**
     * Not derived from pack data; it stays false until a caller sets it.
     */
    public void setUpdateProcess(boolean isUpdateProcess)
    {
        this.isUpdateProcess = isUpdateProcess;
    }

    public void setLockAppUi(boolean lock)
    {
        this.mLockAppUi = lock;
    }

    public boolean getLockAppUi()
    {
        return mLockAppUi;
    }

    public boolean isUpdateProcess()
    {
        return isUpdateProcess;
    }

    /**
     * Compares the type text, so the result matches packType == CORE; a null pack type set through
     * setPackType throws NullPointerException.
     */
    @Override
    public boolean isCorePack()
    {
        return getPackType().get().equals(ServicePack.PackType.CORE.get());
    }

    public boolean packContainsUiLockingApp() {
        return mLockAppUi;
    }
}
