/*
 * Bundles the folders, packs and featured packs from one pack listing load, together with a
 * success flag.
 */
package jp.norvemex.mobileid.installer.pack.model;

import java.util.ArrayList;

public class PackResults {

    ArrayList<Folder> folders;
    ArrayList<ServicePack> packs;
    ArrayList<ServicePack> featuredPacks;
    boolean success;

    public PackResults(ArrayList<Folder> folders, ArrayList<ServicePack> packs, ArrayList<ServicePack> featuredPacks, boolean success) {
        this.folders = folders;
        this.packs = packs;
        this.featuredPacks = featuredPacks;
        this.success = success;
    }

    /**
     * A null list is replaced by a new empty list on each call and not stored, so additions to it
     * are lost; getPacks and getFeaturedPacks work the same way.
     */
    public ArrayList<Folder> getFolders() {
        return folders != null ? folders : new ArrayList<Folder>();
    }

    public ArrayList<ServicePack> getPacks() {
        return packs != null ? packs : new ArrayList<ServicePack>();
    }

    public ArrayList<ServicePack> getFeaturedPacks() {
        return featuredPacks != null ? featuredPacks : new ArrayList<ServicePack>();
    }

    public boolean isSuccess() {
        return success;
    }
}
