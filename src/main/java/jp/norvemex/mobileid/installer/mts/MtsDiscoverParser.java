/*
 * Converts Gson-parsed server responses into PackResults. A category response becomes FolderMts
 * entries in the folder list, sorted and carrying focus and icon data. A pack-list response
 * becomes ServicePacks in the first list through MtsServicePackParser. Both methods return a new
 * PackResults whose unused lists are empty and whose final flag is true.
 */
package jp.norvemex.mobileid.installer.mts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import jp.norvemex.mobileid.installer.mts.exception.MtsRequirePermissionException;
import jp.norvemex.mobileid.installer.pack.model.Folder;
import jp.norvemex.mobileid.installer.pack.model.FolderMts;
import jp.norvemex.mobileid.installer.pack.model.MtsCategoryGson;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.PackResults;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;

public class MtsDiscoverParser {
	public static PackResults parseCategoery(MtsCategoryGson response) {
		ArrayList<Folder> folder = new ArrayList<Folder>();
		ArrayList<ServicePack> servicePackFirstList = new ArrayList<ServicePack>();
		ArrayList<ServicePack> servicePackSecondList = new ArrayList<ServicePack>();
		// A null response is not an error; it yields a PackResults with no folders.
		Vector<MtsCategoryGson.Category> categoriesList = response != null ? response.getCategoriesList() : null;
		// カテゴリのデータの時は、Folderのデータを準備して返します.
		if (response != null) {
			// The categories are ordered by Category's own compareTo, sorting in place the Vector
			// the response returned.
			Collections.sort(categoriesList);
			for (MtsCategoryGson.Category gson : response.getCategoriesList()) {
				FolderMts fd = new FolderMts();
				fd.id = gson.getID();
				fd.title = gson.getName();
				if (gson.getFocus()) {
					fd.setIsFocus(true);
				} else {
					fd.setIsFocus(false);
				}
				// Each content whose type is "icon", ignoring case, sets the folder's icon URL. If
				// several match, the last one wins.
				for (MtsPackListGson.PackMts.Content content : gson.getContentList()) {
					// アイコンが存在する場合、それを
					// folderに設定します.
					if (content.getType().equalsIgnoreCase("icon")) {
						fd.setIconUrl(content.getURL());
					}
				}
				folder.add(fd);
			}
		}

		return new PackResults(folder, servicePackFirstList, servicePackSecondList, true);
	}

	public static PackResults parseCategoeryPacks(MtsPackListGson gson) throws MtsRequirePermissionException{

		ArrayList<Folder> folder = new ArrayList<Folder>();
		ArrayList<ServicePack> servicePackFirstList = new ArrayList<ServicePack>();
		ArrayList<ServicePack> servicePackSecondList = new ArrayList<ServicePack>();
		// Each pack is parsed with a null second argument. If any pack throws
		// MtsRequirePermissionException, it propagates and the packs parsed so far are discarded.
		for (MtsPackListGson.PackMts pack : gson.getPackList()) {
			servicePackFirstList.add(MtsServicePackParser.parsePack(pack, null));
		}

		return new PackResults(folder, servicePackFirstList, servicePackSecondList, true);
	}
}
