/*
 * Forwards connectivity-change broadcasts to the data server's pack browser refresh, except when
 * running as a work profile user. The static enable and disable helpers switch this receiver
 * component on and off through Util, so callers decide whether the broadcasts reach it at all.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerInterface;
import jp.norvemex.mobileid.installer.util.Util;

public class ConnectivityChangePackBrowserReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	if(!Util.isWorkProfileUser(context)) {
	        DataServerInterface dataServer = DataServerFactory.getInstance(context);
	        dataServer.onConnectivityChangePackBrowserRefresh();
    	}
    }

	public static void enable(Context context) {
		Util.componentEnable(context, ConnectivityChangePackBrowserReceiver.class);
	}

	public static void disable(Context context) {
		Util.componentDisable(context, ConnectivityChangePackBrowserReceiver.class);
	}
    
}
