package jp.norvemex.mobileid.installer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

public class MtsResumeDownloadEnterpriseConnectionService extends Service {
	
	private static Logger log = Logger.getLogger(MtsResumeDownloadEnterpriseConnectionService.class);
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log.d("onStartCommand() intent:" + intent);
		if (intent== null){
			stopSelf();
			return START_STICKY;
		}else{
			if(Util.isAppStandby(this)){
				Preferences.setRetryConnectVerifyByPowConnect(true);
				log.d("onStartCommand ignore for AppStandby");
			}else{
				Preferences.setRetryConnectVerifyByPowConnect(false);
				Preferences.setNextRetryConnectVerifyTime(0);
				final ConnectVerifyCallbackHelper connectVerifyCallbackHelper = ConnectVerifyCallbackHelper.getInstance(new MTSClient(this));
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						connect(connectVerifyCallbackHelper);
					}
				}).start();
			}
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	final void connect(ConnectVerifyCallbackHelper connectVerifyCallbackHelper)	{
		log.d("connect()");
		connectVerifyCallbackHelper.getMTSClient().requestConnectVerify(connectVerifyCallbackHelper);
	}

	private void disconnect(){
	}

}
