/*
 * Runs the core-pack flow as a started service. Each start spawns a worker thread that either
 * installs a sideloaded pack directly or asks MtsPayloadService for the core pack. Either way it
 * passes a Messenger wrapping a fresh IncomingHandler. Replies come back to that handler as
 * message codes: a payload result leads to a download through DownloadServicebySDK or straight to
 * the follow-up step, a download result leads to installation through CorePackInstallerService,
 * and a finished install calls defaultProcess, which may request the default pack. Error codes may
 * show a MtsDialogActivity dialog, broadcast the failure, clear the setup-wizard and param-update
 * flags in Preferences, and stop the service.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.widget.Toast;

import java.io.File;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.mts.install.CorePackInstallerService;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.receiver.SetupWizardListener;
import jp.norvemex.mobileid.installer.service.DownloadServicebySDK;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper;

/**
 * Service that downloads and installs the core pack.
 */
public class MtsCorePackService extends Service {

	/**
	 * Static so that the static helpers getTosDir and startMyService can log through it as well.
	 */
	static Logger log = Logger.getLogger(MtsCorePackService.class);

	/**
	 * onStartCommand compares this action and ACTION_UPDATE_PACK ignoring case, but
	 * ACTION_UPDATE_PACK_FROM_SIDELOAD with exact equals. Any other action takes the payload
	 * branch with no update category and the follow-up flag left false.
	 */
	public static final String ACTION_INSTALL_WHEN_LAUNCHING = "action.install.when.launching";
	public static final String ACTION_UPDATE_PACK = "action.update.pack";
	public static final String ACTION_UPDATE_PACK_FROM_SIDELOAD = "action.update.pack.from.sideload";

	/**
	 * Created with the service instance on the main thread, so runnables posted to it run there;
	 * updateFromSideLoad uses it to show a Toast from the worker thread.
	 */
	private final Handler mHandler = new Handler();
	
	/**
	 * The handler that receives messages from MtsPayloadService.
	 */
	class IncomingHandler extends Handler {
		
		/**
		 * Decides in defaultProcess whether a default pack follows when neither Preferences flag
		 * applies. It is set once per start, before the handler is wrapped in a Messenger.
		 */
		boolean isFollowByDefaultPack = false;
		
		public void setFollowByDefaultPack(boolean isFollowByDefaultPack) {
			this.isFollowByDefaultPack = isFollowByDefaultPack;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (log.isDebugLoggable())
				log.d("handleMessage(): what: " + msg.what);

			// Read before the switch for every message code, from the bundle key "sp", so each
			// sender is expected to attach the pack under that key.
			ServicePackMts servicePack = (ServicePackMts) msg.getData().getSerializable("sp");

			switch (msg.what) {
			case MtsDownloadActivity.WHAT_MESSAGE_DOWNLOAD_COMPLETE:
				if (log.isDebugLoggable())
					log.d("handleMessage(): WHAT_MESSAGE_DOWNLOAD_COMPLETE isUpdateProcess:"
							+ servicePack.isUpdateProcess());
				// Passing this handler routes the installer's result codes back here, so the same
				// follow-up flag applies when installation finishes.
				installCorePack(servicePack, this);

				break;
			case MtsDownloadActivity.WHAT_MESSAGE_PAYLOAD_COMPLETE:
				// If current download was core pack, continue with TOS or default payload pack
				String downloadedCorePackVersion = DownloadCPHelper.getCorePackVersion();
				// The pack id is held as a string and parsed as a decimal long so it can be
				// compared with DataParameter.CORE_PACK_ID.
				long downloadedCorePackId = Long.valueOf(servicePack.getPackId()).longValue();
				// When the payload is the core pack itself, no download is started: the existing
				// TOS and config are removed and the flow moves straight on to defaultProcess.
				if (downloadedCorePackId == DataParameter.CORE_PACK_ID) {
					if (log.isDebugLoggable()) log.d("MWHAT_MESSAGE_PAYLOAD_COMPLETE packId:" + servicePack.getPackId());
					
					SetupWizardListener.broadcastNoAction();
					CorePackInstallerService.removeExistingTOS();
					CorePackInstallerService.removeConfig();
					defaultProcess(isFollowByDefaultPack);

				}
				else {
					// An earlier download is reused only when the stored core-pack version and id
					// both match this pack and Preferences reports no missing files. Any mismatch,
					// including a null stored version, falls through to a fresh download.
					if (downloadedCorePackVersion != null &&
							downloadedCorePackVersion.equals(servicePack.getVersion()) &&
							DownloadCPHelper.getCorePackId().equals(servicePack.getPackId())) {
						
						//we earlier downloaded this CP. check if files are still available
						boolean filesMissing = 
								Preferences.isCorePackFilesMissing();
						if (!filesMissing) {
							//files are available so no need to download again
							SetupWizardListener.broadcastNoAction();
							
							// Core pack is already downloaded so 
							// continue with TOS or default payload pack
							defaultProcess(isFollowByDefaultPack);
						} //core pack files not available so need to download again
						else {
							// The report status for this pack id is reset before a download starts
							// again.
							ReportStatusHelper.reset(servicePack.getPackId());
							downloadCorePack(servicePack, this);
						}
					} //need to download this core pack as its not currently downloaded
					else {
						// Same reset as above, for a pack that differs from the stored download.
						ReportStatusHelper.reset(servicePack.getPackId());
						downloadCorePack(servicePack, this);
					}

				}
				
				break;
			// Each error case below follows one pattern: show a dialog when
			// "setupWizardWithDialogs" is true or the wizard flag is not yet set, broadcast the
			// failure, clear the wizard flag (and the param-update flag if set) so setup can run
			// again, then stop the service.
			case MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD_REQUIRE_PERMISSION:
				
				if (ConfigItems.isTrue("setupWizardWithDialogs") || 
						!Preferences.wasSetUpWizardExecuted()) {
					// Show Preparing dialog
					showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING, servicePack,
							DataParameter.ErrorCode.DOWNLOAD_ERROR_REQUIRE_PERMISSION);
				}

				//reset flag so can start again
				SetupWizardListener.broadcastDownloadFailed();
				Preferences.setSetUpWizardExecuted(false);
				//reset flag to add configItems.xml pack as well
				if (Preferences.wasParamUpdateExecuted()) {
					Preferences.setParamUpdateExecuted(false);
				}
				stopSelf();
				break;
			case MtsDownloadActivity.WHAT_MESSAGE_ERROR_DUPLICATE_REGISTRATION:
				log.w("duplicate registration error = " + msg.what);

				if (ConfigItems.isTrue("setupWizardWithDialogs") || 
						!Preferences.wasSetUpWizardExecuted()) {
					// Show Error dialog
					showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_DUPLICATE_REGISTRATION, servicePack,
							DataParameter.ErrorCode.DUPLICATE_REGISTRATION);
				}
				
				//reset flag so can start again
				SetupWizardListener.broadcastDownloadFailed();
				Preferences.setSetUpWizardExecuted(false);
				//reset flag to add configItems.xml pack as well
				if (Preferences.wasParamUpdateExecuted()) {
					Preferences.setParamUpdateExecuted(false);
				}
				stopSelf();
				
				break;
			// These three codes share the network-failure dialog, with msg.what passed on as the
			// reason.
			case MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD_PREPARE:
			case MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD:
			case MtsDownloadActivity.WHAT_MESSAGE_ERROR_NO_NETWORK:
				log.w("Try CORE PACK next attempt...current error = " + msg.what);

				if (ConfigItems.isTrue("setupWizardWithDialogs") || 
						!Preferences.wasSetUpWizardExecuted()) {
					// Show Error dialog
					showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_FAIL_NETWORK, servicePack,
							DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER, msg.what);
				}

				//reset flag so can start again
				SetupWizardListener.broadcastDownloadFailed();
				Preferences.setSetUpWizardExecuted(false);
				//reset flag to add configItems.xml pack as well
				if (Preferences.wasParamUpdateExecuted()) {
					Preferences.setParamUpdateExecuted(false);
				}
				stopSelf();
				
				break;
			case MtsDownloadActivity.WHAT_MESSAGE_ERROR_SERVER:

				if (ConfigItems.isTrue("setupWizardWithDialogs") || 
						!Preferences.wasSetUpWizardExecuted()) {
					// Show Error dialog
					showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_SERVER_ERROR, servicePack,
							DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER, msg.arg1);
				}
				
				//reset flag so can start again
				SetupWizardListener.broadcastDownloadFailed();
				Preferences.setSetUpWizardExecuted(false);
				//reset flag to add configItems.xml pack as well
				if (Preferences.wasParamUpdateExecuted()) {
					Preferences.setParamUpdateExecuted(false);
				}
				stopSelf();
				break;
			case MtsDownloadActivity.WHAT_MESSAGE_ERROR_DOWNLOAD:
			case MtsDownloadActivity.WHAT_MESSAGE_ERROR_HUBBLE_SERVICE:
				log.w("Try CORE PACK next attempt...current error = " + msg.what);

				if (ConfigItems.isTrue("setupWizardWithDialogs") || 
						!Preferences.wasSetUpWizardExecuted()) {
					// Show Error dialog
					showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_CONTENTS_DOWNLOAD_ERROR, servicePack,
							DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER, msg.what);
				}
				
				//reset flag so can start again
				SetupWizardListener.broadcastDownloadFailed();
				Preferences.setSetUpWizardExecuted(false);
				//reset flag to add configItems.xml pack as well
				if (Preferences.wasParamUpdateExecuted()) {
					Preferences.setParamUpdateExecuted(false);
				}
				stopSelf();
				break;
			case MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD_NUMBER_FORMAT_EXCEPTION:
				
				if (ConfigItems.isTrue("setupWizardWithDialogs") || 
						!Preferences.wasSetUpWizardExecuted()) {
					// Show Error dialog
					showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING, servicePack,
							DataParameter.ErrorCode.PAYLOAD_NUMBER_FORMAT_EXCEPTION);
				}
				
				//reset flag so can start again
				SetupWizardListener.broadcastDownloadFailed();
				Preferences.setSetUpWizardExecuted(false);
				//reset flag to add configItems.xml pack as well
				if (Preferences.wasParamUpdateExecuted()) {
					Preferences.setParamUpdateExecuted(false);
				}
				stopSelf();
				break;
			case MtsDownloadActivity.WHAT_MESSAGE_ERROR_CHECKSUM_FAILED:

				if (ConfigItems.isTrue("setupWizardWithDialogs") || 
						!Preferences.wasSetUpWizardExecuted()) {
					// Show Error dialog
					showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING, servicePack,
							DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER, msg.what);
				}
				
				//reset flag so can start again
				SetupWizardListener.broadcastDownloadFailed();
				Preferences.setSetUpWizardExecuted(false);
				//reset flag to add configItems.xml pack as well
				if (Preferences.wasParamUpdateExecuted()) {
					Preferences.setParamUpdateExecuted(false);
				}
				stopSelf();
				break;
			// The failure is broadcast with "Fatal", unlike the plain broadcast used by most
			// cases.
			case MtsDownloadActivity.WHAT_MESSAGE_ERROR_NO_PROVISION:

				if (ConfigItems.isTrue("setupWizardWithDialogs") || 
						!Preferences.wasSetUpWizardExecuted()) {
					// Show Error dialog
					showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PROVISIONING, servicePack,
							DataParameter.ErrorCode.DEVICE_NOT_PROVISIONED);
				}
				
				//reset flag so can start again
				SetupWizardListener.broadcastDownloadFailed("Fatal");
				Preferences.setSetUpWizardExecuted(false);
				//reset flag to add configItems.xml pack as well
				if (Preferences.wasParamUpdateExecuted()) {
					Preferences.setParamUpdateExecuted(false);
				}
				stopSelf();
				break;
			// The failure is broadcast with "Retry", and here the param-update flag is cleared
			// without first checking it.
			case MtsDownloadActivity.WHAT_MESSAGE_ERROR_REGISTER_REJECT:

				if (ConfigItems.isTrue("setupWizardWithDialogs") || 
						!Preferences.wasSetUpWizardExecuted()) {
					// Show Preparing dialog
					showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING, servicePack,
							DataParameter.ErrorCode.FAIL_REGISTER);
				}

				//reset flag so can start again
				SetupWizardListener.broadcastDownloadFailed("Retry");
				Preferences.setSetUpWizardExecuted(false);
				Preferences.setParamUpdateExecuted(false);
				stopSelf();
				break;
			// This action takes the special branch in showDialog, which reports the pack title and
			// the first failing content's code.
			case DataParameter.InstallingWhatMsg.WHAT_MESSAGE_ERROR_INSTALL:

				if (ConfigItems.isTrue("setupWizardWithDialogs") || 
						!Preferences.wasSetUpWizardExecuted()) {
					// Show Error dialog
					showDialog(
							"com.evdaro.w.installer.ACTION_FINISHED_INSTALL_WITH_ERRORS", servicePack,
							DataParameter.ErrorCode.FAIL_INSTALL_PACK_CORE);
				}

				//reset flag so can start again
				SetupWizardListener.broadcastDownloadFailed();
				Preferences.setSetUpWizardExecuted(false);
				//reset flag to add configItems.xml pack as well
				if (Preferences.wasParamUpdateExecuted()) {
					Preferences.setParamUpdateExecuted(false);
				}
				stopSelf();
				break;
			// A successful install ends in defaultProcess, using this handler's follow-up flag.
			case DataParameter.InstallingWhatMsg.WHAT_MESSAGE_FINISHED_INSTALL:
				defaultProcess(isFollowByDefaultPack);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Install core pack
	 *
	 * @param servicePack
	 * @param handler
	 */
	private void installCorePack(ServicePackMts servicePack, Handler handler) {
		// The Messenger lets CorePackInstallerService reply to the given handler. The service is
		// started, not bound, despite the variable name.
		Messenger messenger = new Messenger(handler);
		Intent bindIntent = new Intent();
		bindIntent.setClass(this, CorePackInstallerService.class);
		bindIntent.putExtra("extra.Client.Messenger", messenger);
		bindIntent.putExtra("MtsPackInstallerService.Extra.service.pack", servicePack);
		log.v("CallStartService", bindIntent);
		startService(bindIntent);
	}


	/**
	 * Example: with the wizard flag set, it requests the default pack with true. With only the
	 * param-update flag set, or with neither flag but followByDefaultPack true, it requests it
	 * with false. Otherwise it does nothing and leaves the service running.
	 */
	private void defaultProcess(boolean followByDefaultPack) {
		// True when Preferences records the setup wizard as executed; this one flag picks the
		// first branch.
		boolean isFirstLaunch = Preferences.wasSetUpWizardExecuted();
		if (isFirstLaunch) {
			DataServerFactory.getInstance(MtsCorePackService.this).installDefaultPack(
					MtsCorePackService.this, true);
		} else if (Preferences.wasParamUpdateExecuted()) {
			DataServerFactory.getInstance(MtsCorePackService.this).installDefaultPack(
					MtsCorePackService.this, false);
		} else if (followByDefaultPack) {
			DataServerFactory.getInstance(MtsCorePackService.this).installDefaultPack(
					MtsCorePackService.this, false);
		}
	}
	
	/**
	 * Installs the CorePack from sideload
	 * (no download needed)
	 *
	 * @param intent
	 * @param handler
	 */
	final void updateFromSideLoad(Intent intent, Handler handler){
		// Uses the "sp" extra key that startMyService writes.
		ServicePackMts servicePack = (ServicePackMts) intent
				.getSerializableExtra("sp");
		//install core pack
		installCorePack(servicePack, handler);

			// This runs on the worker thread, so the Toast is posted to mHandler on the main
			// thread. It is shown once startService returns, not when the installer reports a
			// result.
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(MtsCorePackService.this, R.string.sideload_core_complete, Toast.LENGTH_LONG).show();
				}
			});
		
	}

	/**
	 *
	 * Download a service pack.
	 * 
	 * @param servicePack
	 * @param handler
	 */
	private void downloadCorePack(ServicePackMts servicePack, Handler handler) {
		// With a null pack, only a warning is logged and no download service starts, so no message
		// will come back to the handler.
		Messenger messenger = new Messenger(handler);
		if (servicePack != null) {
			Intent bindIntent = new Intent();
			
			bindIntent.setClass(this, DownloadServicebySDK.class);
			bindIntent.putExtra("extra.Pack.mts", servicePack);
			bindIntent.putExtra("extra.Client.Messenger", messenger);
			log.v("CallStartService", bindIntent);
			startService(bindIntent);
		} else {
			log.w("downloadCorePack(): ServicePack is NULL; Check issues downloading manifest.");
		}
	}

	public static File getTosDir() {
		// The result is filesDir/tos. isDirectory short-circuits mkdir when the folder exists, and
		// a failed mkdir is only logged, so callers may get a path that does not exist.
		File dir = new File(Util.getApplication().getFilesDir().getAbsolutePath() +
				File.separatorChar + "tos");

		// Create the TOS directory if it does not exist
		if (!dir.isDirectory() && !dir.mkdir()) {
			log.w("getTosDir(): Problem creating TOS directory:" + dir.toString());
		} else {
			if (log.isVerboseLoggable()) log.v("getTosDir(): TOS directory exists or created successfully");
		}
		
		return dir;
	}

	/**
	 * Uses the application context, so it can be called without a Context. The action picks the
	 * branch in onStartCommand, and the pack travels under "sp".
	 */
	public static void startMyService(ServicePackMts servicePack, String action) {
		Intent serviceIntent = new Intent(action);
		serviceIntent.setClass(Util.getApplication(), MtsCorePackService.class);
		serviceIntent.putExtra("sp", servicePack);

		if (log.isDebugLoggable())
			log.d("startMyService(): Starting MtsCorePackService for action = " + action);

		log.v("CallStartService", serviceIntent);
		Util.getApplication().startService(serviceIntent);
	}

	/**
	 * A reason of 0 means no reason extra is added.
	 */
	private void showDialog(String action, ServicePackMts servicePack, int dialogErrorCode) {
		showDialog(action, servicePack, dialogErrorCode, 0);
	}

	private void showDialog(String action, ServicePackMts servicePack, int dialogErrorCode,
			int wtssdkErrorReason) {
		Intent intent = new Intent();
		intent.setAction(action);

		intent.setClass(this, MtsDialogActivity.class);
		// NEW_TASK is needed to start an activity from a service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK, servicePack);
		
		// The install-with-errors dialog gets the pack title, its error count, and the first
		// failing content's code and reason. When no content failed, the internal dialog error
		// code stands in as the error code.
		if ("com.evdaro.w.installer.ACTION_FINISHED_INSTALL_WITH_ERRORS".equals(action)) {
			intent.putExtra("com.evdaro.w.installer.PACK_NAME", servicePack.getTitle());
			intent.putExtra("com.evdaro.w.installer.ERROR_COUNT",
							servicePack.getContentInstallErrorCount());

			MtsPackListGson.PackMts.Content firstErrorPack = 
									servicePack.getFirstError();
			if (servicePack.getFirstError() != null) {
				intent.putExtra("com.evdaro.w.installer.ERROR_CODE",
						firstErrorPack.getInstallReasonCode());
				intent.putExtra("com.evdaro.w.installer.ERROR_REASON",
						firstErrorPack.getInstallReason());				
			} else {
				// No package error available, pass the internal dialog error code
				intent.putExtra("com.evdaro.w.installer.ERROR_CODE", dialogErrorCode);
			}
		} else {
			// Other dialogs get the internal error code, plus the reason only when it is nonzero.
			intent.putExtra(MtsDialogActivity.EXTRA_DIALOG_ERROR_CODE, dialogErrorCode);
			if (wtssdkErrorReason != 0)
				intent.putExtra(MtsDialogActivity.EXTRA_DIALOG_ERROR_REASON, wtssdkErrorReason);
		}

		log.v("CallStartActivity", intent);
		startActivity(intent);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Only started, never bound, so no binder is returned.
		return null;
	}

	@Override
	public void onCreate() {
		log.d("onCreate() ");
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		log.d("onStartCommand() ");

		// A null intent carries no action or pack, so the service stops at once.
		if (intent == null) {
			stopSelf();
			return START_STICKY;
		}

		// Create a handler to receive messages from MtsPayloadService.
		final IncomingHandler coreHandler = new IncomingHandler();
		// The handler is built beforehand on the main thread, so its messages are handled there.
		// Only the intent dispatch runs on this thread.
		new Thread(new Runnable() {
			public void run() {
				String act = intent.getAction();
				if (ACTION_UPDATE_PACK_FROM_SIDELOAD.equals(act)) {
					// install the CorePack without default pack
					coreHandler.setFollowByDefaultPack(false);
					updateFromSideLoad(intent, coreHandler);					
				} else {
					Intent bindIntent = new Intent();
					
					if (ACTION_INSTALL_WHEN_LAUNCHING.equalsIgnoreCase(act)) {
						coreHandler.setFollowByDefaultPack(true);
						
					} else if (ACTION_UPDATE_PACK.equalsIgnoreCase(act)) {
						coreHandler.setFollowByDefaultPack(false);
						// The extra tells MtsPayloadService that this run is an update.
						bindIntent.addCategory("category.update.process");
						bindIntent.putExtra("com.evdaro.w.installer.IS_UPDATE_PROCESS", true);
					}

					Messenger messenger = new Messenger(coreHandler);
					bindIntent.setClass(MtsCorePackService.this, MtsPayloadService.class);
					// The payload service receives its own action, not the one this service was
					// started with.
					bindIntent.setAction("eaction.core.pack");
					bindIntent.putExtra("extra.client.messenger", messenger);
					log.v("CallStartService", bindIntent);
					startService(bindIntent);
				}					
			}
		}).start();
		
		// Not restarted after being killed; a new start must come through startMyService or
		// another start request.
		return START_NOT_STICKY;
	}
}
