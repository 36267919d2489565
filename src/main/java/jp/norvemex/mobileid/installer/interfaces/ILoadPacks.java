package jp.norvemex.mobileid.installer.interfaces;

import jp.norvemex.mobileid.installer.pack.model.PackResults;

/** Receives the packs of a catalog folder (result 2 = loaded, negative = error). */
public interface ILoadPacks {
    void onPostExecuteLoadPacks(PackResults results, String folderId, int result);
}
