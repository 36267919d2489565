/*
 * Serializable folder model with an id, a title, an icon URL and an icon Bitmap kept in memory;
 * getType reports 0 for every folder.
 */
package jp.norvemex.mobileid.installer.pack.model;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * フォルダをモデル化したクラス．
 */
public class Folder implements Serializable, Listable {
    // serialVersionUID
    private static final long serialVersionUID = 1L;

    /** フォルダのID */
    public String id;
    /** フォルダの名前 */
    public String title;
    /** フォルダアイコンのURL */
    public String iconUrl = "";
    /** フォルダアイコンのBitmap */
    private Bitmap mIcon;

    @Override
    public int getType() {
         return 0;
    }

    /**
     * Returns iconUrl only when it is longer than two characters, so "ab" or "" yields "" instead
     * of the short value.
     */
    public String getIconUrl() {
        if (iconUrl.length() > 2) {
            return iconUrl;
        }
        return "";
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public void setIcon(Bitmap icon) {
        mIcon = icon;
    }
}
