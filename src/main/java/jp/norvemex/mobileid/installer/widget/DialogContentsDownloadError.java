/*
 * Shows a server error message with an appended error code and picks its button by pack type. A
 * default or core pack gets a title naming the carrier and a Done button that only closes the
 * dialog. Any other pack, or no pack at all, gets a Retry button wired to mRetryListener from
 * DialogNoNetwork and no title. The messenger, pack and error code are fields inherited from
 * DialogNoNetwork.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Messenger;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Dialog displayed when no response is returned from server at the time of 1st download or when unexpected error occured during download.<br>
 * Either of the following image is displayed.<br>
 * (1)NonRetryable Error<br>
 * (2)Retryable Error<br>
 */
public class DialogContentsDownloadError extends DialogNoNetwork {

	private static Logger log = Logger.getLogger(DialogContentsDownloadError.class);

	/**
	 * Both fields stay null, so onCreateDialog takes the Retry branch.
	 */
	public DialogContentsDownloadError() {
		callBackMessenger = null;
		servicePack = null;
	}

	public DialogContentsDownloadError(Messenger callBackMessenger, ServicePackMts sp) {
		super();
		this.callBackMessenger = callBackMessenger;
		this.servicePack = sp;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(
				getResources().getString(R.string.download_failed_server_error_message)+
				errorCode);
		log.d("servicePack:" + servicePack);
		// A null pack fails this check and falls to the Retry branch.
		if (servicePack != null && (servicePack.isDefaultPack() || servicePack.getPackType() == ServicePack.PackType.CORE)) {
			builder.setTitle(String.format(getText(R.string.mts_title_dialog_download_error).toString(),
			Util.getCarrier()));
			builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else {
			// With no title set here, the dialog shows only the message and the Retry button.
			builder.setPositiveButton(R.string.retry, mRetryListener);
		}
		builder.setCancelable(false);
		Dialog dialog=builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
	}

    /**
     * The text from getCannotConnectToServerErrorExtraCode is appended to the decimal code before
     * formatting, so code 5 shows as "5" followed by that text. Negative codes leave errorCode
     * unchanged.
     */
    @Override
    public void setErrorCode(int code, int extraCode) {
        if (code >= 0) {
            this.errorCode = String.format(Util.getApplication().getResources().getString(R.string.eh_pack_code),
                    String.valueOf(code) + MtsDownloadActivity.
                        getCannotConnectToServerErrorExtraCode(extraCode, servicePack, 0));
        }
    }
}
