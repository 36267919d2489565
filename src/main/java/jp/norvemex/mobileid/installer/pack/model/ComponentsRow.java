package jp.norvemex.mobileid.installer.pack.model;

/** One row of the installer's components table: an installed content of a pack. */
public class ComponentsRow {
    public boolean isInstalled;
    public int type;
    public String title;
    public String ComponentsPackage;
    public String path;
    public String componentVersion;
    public String MTS_contentID;
}
