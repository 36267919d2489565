/*
 * Folder for the server-side listing that adds a focus flag and overrides the icon-URL getter so a
 * null iconUrl also reads as "".
 */
package jp.norvemex.mobileid.installer.pack.model;

/**
 * MTSサーバ上にあるフォルダをモデル化したクラス．
 */
public class FolderMts extends Folder {
    private boolean isFocus = false;

    public void setIsFocus(boolean isFocus) {
        this.isFocus = isFocus;
    }

    public boolean getIsFocus() {
        return isFocus;
    }

    @Override
    public String getIconUrl() {
        if (iconUrl != null && iconUrl.length() > 2) {
            return iconUrl;
        }
        return "";
    }
}
