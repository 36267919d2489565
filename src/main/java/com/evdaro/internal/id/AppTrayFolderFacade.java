/*
 * Answers every app-order query with null and ignores every change and notification request; the
 * constructor keeps nothing from the Context it receives.
 */
package com.evdaro.internal.id;

import android.content.Context;
import android.net.Uri;

import com.evdaro.internal.id.model.AppOrderItem;

import java.util.List;

public class AppTrayFolderFacade {

	public AppTrayFolderFacade(Context context) {
	}

	public Uri addAppOrderItemNoNotify(AppOrderItem appOrderItem) {
		return null;
	}

	public List<AppOrderItem> getAppOrder() {
		return null;
	}

	public void deleteAppOrderItemsByIDNoNotify(long[] appItemID) {
	}

	public void notifyAppOrderChanges() {
	}

	public List<Uri> setAppOrder(List<AppOrderItem> appOrderItemList) {
		return null;
	}

}
