/*
 * Shows a generic download error with an optional error code and a Cancel button. Every dismissal
 * is reported to the constructor's messenger as WHAT_MESSAGE_DISMISS_DIALOG with an empty bundle.
 * The messenger and error code are plain fields, so the fragment is retained to keep them across
 * configuration changes, and setErrorCode must run before the dialog is created.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Dialog which displays download error<br/>
 */
public class DialogDownloadError extends DialogFragment {

	private static Logger log = Logger.getLogger(DialogDownloadError.class);

	Messenger callBackMessenger = null;
    String errorCode = "";

	public DialogDownloadError(Messenger callBackMessenger) {
		super();
		this.callBackMessenger = callBackMessenger;
	}

	/**
	 * With this constructor callBackMessenger stays null and no dismiss message is sent.
	 */
	public DialogDownloadError() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.d("onCreate()");
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		log.i("errorcode :" + errorCode);
		// The resource text is formatted with no arguments, and then errorCode, empty by default,
		// is appended.
		String message = String.format(getResources().getString(R.string.eh_pack_download_error))+ errorCode;
		builder.setTitle(R.string.eh_pack_download_checkSum_failed_title)
				.setMessage(message)
				.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { dismiss(); }
		}); builder.setIcon(R.drawable.icon);
		builder.setCancelable(false);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
		Bundle dataBundle = new Bundle();
		Message message = Message.obtain();

		message.setData(dataBundle);
		// dialog dismissed
		message.what = DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG;

		// Runs after super.onDismiss. A RemoteException, for example when the receiving process
		// has gone, is printed and dropped.
		try {
			if (callBackMessenger != null) {
				log.v("Messenger#send instance[" + callBackMessenger.toString()
						+ "],what=[" + message.what + "]", message.getData());
				callBackMessenger.send(message);
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
        // Keeps view teardown of the retained dialog from calling onDismiss and sending a dismiss
        // message.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Negative codes keep the earlier value. For example, code 7 puts "7" into the eh_pack_code
     * placeholder.
     */
    public void setErrorCode(int code) {
        if (code >= 0) {
            this.errorCode = String.format(Util.getApplication().getResources()
                .getString(R.string.eh_pack_code), String.valueOf(code));
        }
    }
}
