/*
 * Passes every broadcast it receives to the data server's onConnectivityChange unless running as a
 * work profile user. The action is only logged, so any action delivered here triggers the same
 * call. The static enable and disable helpers turn the receiver component on or off through Util.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerInterface;
import jp.norvemex.mobileid.installer.util.Util;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

	Logger log = Logger.getLogger(ConnectivityChangeReceiver.class);
	@Override
	public void onReceive(Context context, Intent intent) {
		log.d("onReceive(): ");
		if(intent!=null){
			intent.getAction();
			log.d("onReceive(): getAction:"+intent.getAction());
		}

		if(!Util.isWorkProfileUser(context)) {
			DataServerInterface dataServer = DataServerFactory.getInstance(context);
			dataServer.onConnectivityChange();
		}

	}

	public static void enable(Context context) {
		Util.componentEnable(context, ConnectivityChangeReceiver.class);
	}

	public static void disable(Context context) {
		Util.componentDisable(context, ConnectivityChangeReceiver.class);
	}
}
