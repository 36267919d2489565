/*
 * Turns the launching Intent into one installer dialog. onCreate calls showDialog once; it reads
 * the action string along with the serialized service pack and the error-code extras, builds the
 * matching dialog fragment and passes it to changeDialog. Many of these dialogs receive
 * mClientMessenger, and its IncomingHandler finishes the activity when a dialog posts back. The
 * plain alert cases build their message suffix with getErrorCode. In a setup-wizard flow, the
 * activity can skip dialogs entirely and open the home screen instead.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.ChameleonActivity;
import jp.norvemex.mobileid.installer.PackUninstaller;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment.IAlertDialogFragment;
import jp.norvemex.mobileid.installer.widget.DialogBYODUseOwnerOnly;
import jp.norvemex.mobileid.installer.widget.DialogChecksumFailed;
import jp.norvemex.mobileid.installer.widget.DialogConfirmUninstall;
import jp.norvemex.mobileid.installer.widget.DialogContentsDownloadError;
import jp.norvemex.mobileid.installer.widget.DialogDefaults;
import jp.norvemex.mobileid.installer.widget.DialogDownloadError;
import jp.norvemex.mobileid.installer.widget.DialogFinished;
import jp.norvemex.mobileid.installer.widget.DialogInstallErrorInvalidContent;
import jp.norvemex.mobileid.installer.widget.DialogInstalling;
import jp.norvemex.mobileid.installer.widget.DialogLimitedAccessToPackDetailsError;
import jp.norvemex.mobileid.installer.widget.DialogNoNetwork;
import jp.norvemex.mobileid.installer.widget.DialogNoSpace;
import jp.norvemex.mobileid.installer.widget.DialogPackDetailsError;
import jp.norvemex.mobileid.installer.widget.DialogPackInstallErrorWithRetry;
import jp.norvemex.mobileid.installer.widget.DialogPreparingPackDetails;
import jp.norvemex.mobileid.installer.widget.DialogServerError;
import jp.norvemex.mobileid.installer.widget.DialogUseWiFi;

public class MtsDialogActivity extends ChameleonActivity {
	private static Logger log = Logger.getLogger(MtsDialogActivity.class);

	/**
	 * showDialog compares the Intent action against these strings with equalsIgnoreCase. Senders
	 * pick a dialog by setting one of them as the action. They are non-final statics, so
	 * reassigning one changes which intents match.
	 */
	public static String ACTION_SHOW_DIALOG_FAIL_NETWORK = "MtsDialogActivity.show.dialog.fail.network";
	public static String ACTION_SHOW_DIALOG_SERVER_ERROR = "MtsDialogActivity.show.dialog.server.error";
	public static String ACTION_SHOW_DIALOG_CONTENTS_DOWNLOAD_ERROR = "MtsDialogActivity.show.dialog.contents.download.error";
	public static String ACTION_SHOW_DIALOG_USE_WIFI = "MtsDialogActivity.show.dialog.use.wifi";
	public static String ACTION_SHOW_DIALOG_CHECKSUM_FAILED = "MtsDialogActivity.show.dialog.checksum.failed";
	public static String ACTION_SHOW_DIALOG_PROVISIONING = "MtsDialogActivity.show.dialog.provisioning";
	public static String ACTION_SHOW_DIALOG_PREPARING = "MtsDialogActivity.show.dialog.preparing";
	public static String ACTION_SHOW_DIALOG_FAIL_INSTALL = "MtsDialogActivity.show.dialog.fail.install";
	public static String ACTION_SHOW_DIALOG_FAIL_INSTALL_NO_SPACE = "MtsDialogActivity.show.dialog.fail.install.no.space";
	public static String ACTION_SHOW_DIALOG_SCHEME = "MtsDialogActivity.show.dialog.scheme.failed.pack.id";
	public static String ACTION_SHOW_DIALOG_PREPARING_PACK_DETAILS = "MtsDialogActivity.show.dialog.preparing.pack.details";
	public static String ACTION_SHOW_DIALOG_INSTALLING = "MtsDialogActivity.show.dialog.installing";
	public static String ACTION_SHOW_DIALOG_FINISHED = "MtsDialogActivity.show.dialog.finished";
	public static String ACTION_SHOW_DIALOG_PAYLOAD_NUMBER_FORMAT_EXCEPTION = "MtsDialogActivity.show.dialog.payload.number.format.exception";
	public static String ACTION_SHOW_DIALOG_DUPLICATE_REGISTRATION = "MtsDialogActivity.show.dialog.duplicate.registration";
	public static String ACTION_SHOW_DIALOG_PROGRESS = "MtsDialogActivity.show.dialog.progress";
	public static String ACTION_SHOW_DIALOG_CONFIRM_REMOVE = "MtsDialogActivity.show.dialog.confirm.remove";
	public static String ACTION_SHOW_DIALOG_LIMITED_ACCESS = "MtsDialogActivity.show.dialog.limited.access.pack.id";
	public static String ACTION_FINISH_DIALOG = "MtsDialogActivity.finish.dialog";

	/**
	 * These are the extras showDialog reads. The pack is read as a Serializable and cast to
	 * ServicePackMts. The error code defaults to -1, which getErrorCode renders as an empty
	 * string. The error reason defaults to 0.
	 */
	public static String EXTRA_INTENT_SERVICE_PACK = "MtsDialogActivity.extra.service.pack";
	public static String EXTRA_DIALOG_ERROR_CODE = "MtsDialogActivity.extra.dialog.error.code";
	public static String EXTRA_DIALOG_ERROR_REASON = "MtsDialogActivity.extra.dialog.error.reason";
	/**
	 * Although it is declared among the extras, this is an action string, handled near the end of
	 * the showDialog chain.
	 */
	public static String ACTION_SHOW_DIALOG_BYOD_USE_OWNER_ONLY = "MtsDialogActivity.show.dialog.byod.use.owner.only";

	/**
	 * Dialogs receive this so they can send Messages back. The no-argument Handler binds to the
	 * Looper of the constructing thread, so handleMessage runs there and can call finish directly.
	 */
	final Messenger mClientMessenger = new Messenger(new IncomingHandler());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log.d("onCreate()");

		super.onCreate(savedInstanceState);
		// The dialog is chosen only here, from the Intent that launched the activity. This class's
		// onResume only logs the action and changes nothing on screen.
		showDialog();

		Util.setActionBarTitleToDefaultTypeface(this);
	}

	@Override
	protected void onDestroy() {
		log.d("onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		log.d("onPause()");
		super.onPause();
	}

	@Override
	protected void onResume() {
		log.d("onResume()");

		// The action is read only for the log line; resuming never rebuilds the dialog.
		final String action = getIntent().getAction();
		log.d("onResume action is " + action);

		super.onResume();
	}

	/**
	 * Walks an if/else chain on intent.getAction(), and the first case-insensitive match wins. An
	 * action that matches no branch shows nothing and leaves the activity open.
	 */
	private void showDialog() {
		Intent intent = getIntent();
		if (intent != null) {
			// The installing, finished and defaults branches call getTitle on this pack, so
			// senders of those actions must include the extra.
			ServicePackMts sp = (ServicePackMts) intent
					.getSerializableExtra(MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK);
			int errorCode = intent.getIntExtra(
					MtsDialogActivity.EXTRA_DIALOG_ERROR_CODE, -1);

			// In a setup-wizard flow where the setupWizardWithDialogs config item is not true, the
			// action is ignored. changeDialog(null) clears any dialog, then the home screen starts
			// and the activity finishes.
			if (intent.getBooleanExtra("com.evdaro.w.installer.SETUP_WIZARD_FLOW",
					false)
					&& !ConfigItems
							.isTrue("setupWizardWithDialogs")) {
				changeDialog(null);
				Util.startHomeScreen(this);
				finish();
			} else {
				String action = intent.getAction();
				if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_FAIL_NETWORK)) {
					DialogNoNetwork dialogNoNetwork = new DialogNoNetwork(
							mClientMessenger, sp);
					// The dialog gets both the code and the reason, with the reason defaulting to
					// 0 when it is not sent.
					dialogNoNetwork.setErrorCode(errorCode, intent.getIntExtra(
							MtsDialogActivity.EXTRA_DIALOG_ERROR_REASON, 0));
					changeDialog(dialogNoNetwork);
				} else if (action
						.equalsIgnoreCase(ACTION_SHOW_DIALOG_SERVER_ERROR)) {
					int errorReason = intent.getIntExtra(
							MtsDialogActivity.EXTRA_DIALOG_ERROR_REASON, 0);
					DialogServerError dialogServerError = new DialogServerError(
							mClientMessenger, sp);
					dialogServerError.setErrorCode(errorCode, errorReason);
					changeDialog(dialogServerError);
				} else if (action
						.equalsIgnoreCase(ACTION_SHOW_DIALOG_CONTENTS_DOWNLOAD_ERROR)) {
					int errorReason = intent.getIntExtra(
							MtsDialogActivity.EXTRA_DIALOG_ERROR_REASON, 0);
					DialogContentsDownloadError dialogContentsDownloadError = new DialogContentsDownloadError(
							mClientMessenger, sp);
					dialogContentsDownloadError.setErrorCode(errorCode,
							errorReason);
					changeDialog(dialogContentsDownloadError);
				} else if (action
						.equalsIgnoreCase(ACTION_SHOW_DIALOG_DUPLICATE_REGISTRATION)) {
					// This reuses the download-error title and message, with the formatted code
					// appended. Both the OK button and cancelling finish the activity, so it is
					// never left open without a dialog.
					AlertDialogFragment adf = new AlertDialogFragment();
					adf.setTitle(getString(R.string.mts_title_dialog_download_error));
					adf.setMessage(getString(R.string.mts_des_dialog_download_error)
							+ getErrorCode(errorCode));
					adf.setPositiveButtonText(getString(R.string.ok));
					adf.setPositiveListener(new IAlertDialogFragment() {
						@Override
						public void onClickDone() {
							finish();
						}
					});
					adf.setCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});

					changeDialog(adf);
				} else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_USE_WIFI)) {
					changeDialog(new DialogUseWiFi());
				} else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_PROVISIONING)) {
					// It follows the same pattern as the duplicate-registration alert, but uses
					// the prepare-download title, a Done button and an explicit
					// setCancelable(true).
					AlertDialogFragment adf = new AlertDialogFragment();
					adf.setTitle(getString(R.string.mts_title_dialog_prepare_download_error));
					adf.setMessage(getString(R.string.mts_des_dialog_download_error)
							+ getErrorCode(errorCode));
					adf.setCancelable(true);
					adf.setPositiveButtonText(getString(R.string.done));
					adf.setPositiveListener(new IAlertDialogFragment() {
						@Override
						public void onClickDone() {
							finish();
						}
					});
					adf.setCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});

					changeDialog(adf);
				} else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_PREPARING)) {
					// 다운로드를 준비할 수 없을때
					AlertDialogFragment adf = new AlertDialogFragment();
					adf.setTitle(getString(R.string.mts_title_dialog_download_error));
					// Only a CANNOT_CONNECT_TO_SERVER failure on a core or default pack gets an
					// extra suffix from MtsDownloadActivity, built with the checksum-failed what
					// value. getErrorCode places that suffix directly after the code digits.
					if (errorCode == DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER && (sp.isCorePack() || sp.isDefaultPack())) {
						String errorDescription=MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(MtsDownloadActivity.WHAT_MESSAGE_ERROR_CHECKSUM_FAILED, sp, 0);
						adf.setMessage(getString(R.string.mts_des_dialog_download_error) + getErrorCode(errorCode, errorDescription));
					} else {
						adf.setMessage(getString(R.string.mts_des_dialog_download_error) + getErrorCode(errorCode));
					}
					adf.setCancelable(true);
					adf.setPositiveButtonText(getString(R.string.done));
					adf.setPositiveListener(new IAlertDialogFragment() {
						@Override
						public void onClickDone() {
							finish();
						}
					});
					adf.setCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});

					changeDialog(adf);
				} else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_FAIL_INSTALL)) {
					DialogInstallErrorInvalidContent dialogInstallErrorInvalidContent = new DialogInstallErrorInvalidContent();
					dialogInstallErrorInvalidContent.setErrorCode(errorCode);
					changeDialog(dialogInstallErrorInvalidContent);
				} else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_FAIL_INSTALL_NO_SPACE)) {
					// The dismiss action is broadcast first, so any receiver of it can close its
					// own dialog before the no-space dialog appears.
					Intent i = new Intent("com.evdaro.w.installer.ACTION_DISMISS_DIALOG");
					log.v("CallSendBroadcast", i);
					sendBroadcast(i);

					changeDialog(new DialogNoSpace());
				} else if (action.equalsIgnoreCase("com.evdaro.w.installer.ACTION_FINISHED_INSTALL_WITH_ERRORS")) {
					Intent i = new Intent("com.evdaro.w.installer.ACTION_DISMISS_DIALOG");
					log.v("CallSendBroadcast", i);
					sendBroadcast(i);

					String packName = intent.getStringExtra("com.evdaro.w.installer.PACK_NAME");
					String error = intent.getStringExtra("com.evdaro.w.installer.ERROR_REASON");
					// If the sender omits them, the code defaults to 300 and the count to -1. The
					// pack name and the reason are null when absent, as getStringExtra returns
					// null for a missing key.
					int errorCodeSendBroadcast = intent.getIntExtra("com.evdaro.w.installer.ERROR_CODE", 300);
					int count = intent.getIntExtra("com.evdaro.w.installer.ERROR_COUNT", -1);
					changeDialog(new DialogPackInstallErrorWithRetry(packName,
							errorCodeSendBroadcast, error, count, sp));
				} else if (action
						.equalsIgnoreCase(ACTION_SHOW_DIALOG_CHECKSUM_FAILED)) {
					DialogChecksumFailed dialogChecksumFailed = new DialogChecksumFailed(
							mClientMessenger, sp);
					dialogChecksumFailed.setErrorCode(errorCode);
					changeDialog(dialogChecksumFailed);
				} else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_SCHEME)) {
					// This dialog and the limited-access one get null in place of a pack; the sp
					// read from the Intent is not passed to either.
					DialogPackDetailsError dialogPackDetailsError = new DialogPackDetailsError(
							mClientMessenger, null);
					dialogPackDetailsError.setErrorCode(errorCode);
					changeDialog(dialogPackDetailsError);
				} else if (action
						.equalsIgnoreCase(ACTION_SHOW_DIALOG_LIMITED_ACCESS)) {
					DialogLimitedAccessToPackDetailsError dialogLimitedAccessToPackDetailsError = new DialogLimitedAccessToPackDetailsError(
							mClientMessenger, null);
					dialogLimitedAccessToPackDetailsError.setErrorCode(errorCode);
					changeDialog(dialogLimitedAccessToPackDetailsError);
				} else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_INSTALLING)) {
					// sp.getTitle() is read twice, once for the dialog and once for the log line.
					DialogInstalling dialogInstalling = new DialogInstalling(sp,
							sp.getTitle(), mClientMessenger);
					log.d("ACTION_SHOW_DIALOG_INSTALLING Title == " + sp.getTitle());
					changeDialog(dialogInstalling);
				} else if (action
						.equalsIgnoreCase(ACTION_SHOW_DIALOG_PREPARING_PACK_DETAILS)) {
					changeDialog(new DialogPreparingPackDetails(mClientMessenger));
				} else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_FINISHED)) {
					if (intent.getBooleanExtra(
							"com.evdaro.w.installer.SETUP_WIZARD_FLOW", false)
							&& !ConfigItems
									.isTrue("setupWizardWithDialogs")) {
						changeDialog(null);
						Util.startHomeScreen(this);
						finish();
					} else {
						DialogFinished dialogFinished = new DialogFinished();
						// DialogFinished takes its data through fragment arguments rather than a
						// constructor: the pack under "sp", its title under "name" and the
						// Messenger under "callBackMessage". A Bundle can hold the Messenger
						// because Messenger is Parcelable.
						Bundle arguments = new Bundle();
						arguments.putSerializable("sp", sp);
						arguments.putString("name", sp.getTitle());
						arguments.putParcelable("callBackMessage",
								mClientMessenger);
						dialogFinished.setArguments(arguments);
						changeDialog(dialogFinished);
					}
				} else if (action
						.equalsIgnoreCase(ACTION_SHOW_DIALOG_PAYLOAD_NUMBER_FORMAT_EXCEPTION)) {
					changeDialog(new DialogDownloadError(mClientMessenger));
				} else if (action.equalsIgnoreCase("com.evdaro.w.installer.ACTION_OFFER_DEFAULTS")) {
					// The wallpaper extra is a File read as a Serializable, while the ringtone,
					// notification and alarm extras are strings. Each is copied into the fragment
					// arguments under the same key it arrived with.
					File wallpaperUri = (File) intent.getSerializableExtra("com.evdaro.w.installer.EXTRA_WALLPAPER_URI");
					String ringtoneUri = intent.getStringExtra("com.evdaro.w.installer.EXTRA_RINGTONE_URI");
					String notificationUri = intent.getStringExtra("com.evdaro.w.installer.EXTRA_NOTIFICATION_URI");
					String alarmUri = intent.getStringExtra("com.evdaro.w.installer.EXTRA_ALARM_URI");

					DialogDefaults dialogDefaults = new DialogDefaults();
					Bundle arguments = new Bundle();
					arguments.putSerializable("sp", sp);
					arguments.putString("name", sp.getTitle());
					arguments.putParcelable("callBackMessage",
							mClientMessenger);
					arguments.putSerializable(
							"com.evdaro.w.installer.EXTRA_WALLPAPER_URI",
							wallpaperUri);
					arguments
							.putString("com.evdaro.w.installer.EXTRA_RINGTONE_URI",
									ringtoneUri);
					arguments.putString(
							"com.evdaro.w.installer.EXTRA_NOTIFICATION_URI",
							notificationUri);
					arguments.putString("com.evdaro.w.installer.EXTRA_ALARM_URI",
							alarmUri);
					dialogDefaults.setArguments(arguments);

					getFragmentManager().beginTransaction();
					changeDialog(dialogDefaults);
				} else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_PROGRESS)) {
					changeDialog(new PackUninstaller.ProgressDialog());
				} else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_CONFIRM_REMOVE)) {
					changeDialog(new DialogConfirmUninstall(mClientMessenger));
				} else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_BYOD_USE_OWNER_ONLY)) {
					changeDialog(new DialogBYODUseOwnerOnly());
				} else if (action.equalsIgnoreCase(ACTION_FINISH_DIALOG)) {
					log.d("ACTION_FINISH_DIALOG called");
					finish();
				}
			}
		}
	}

	/**
	 * getErrorCode
	 *
	 * @param errorCode
	 */
	public String getErrorCode(int errorCode) {
		// Delegates with a null extra code, so the result holds only the formatted number.
		return getErrorCode(errorCode, null);
	}

	/**
	 * getErrorCode
	 * 
	 * @param errorCode
	 * @param errorExtraCode
	 *            ERROR_CODEの後ろにつきます。
	 */
	public String getErrorCode(int errorCode, String errorExtraCode) {
		// Negative codes, including the -1 default from showDialog, give an empty string, so
		// callers can append the result unconditionally. Otherwise the eh_pack_code resource
		// serves as a format pattern with one argument. For example, code 12 with extra "A"
		// formats the string "12A", with no separator between them.
		String errorCodeStr = "";
		if (errorCode >= 0) {
			String pack_code = Util.getApplication().getResources()
					.getString(R.string.eh_pack_code);
			if (errorExtraCode != null) {
				errorCodeStr = String.format(pack_code, String.valueOf(errorCode)
						+ errorExtraCode);
			} else {
				errorCodeStr = String.format(pack_code, String.valueOf(errorCode));
			}
		}
		return errorCodeStr;
	}

	/**
	 * Handles messages posted back by dialogs. The dismiss message finishes without setting a
	 * result. What 105 sets RESULT_OK before finishing, so a caller using startActivityForResult
	 * receives it. Every other what value is ignored.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			log.d("IncomingHandler() what:" + msg.what);
			switch (msg.what) {
			case DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG:
				finish();
				break;
			case 105:
				setResult(Activity.RESULT_OK);
				finish();
				break;
			default:
				break;
			}
		}
	}
}
