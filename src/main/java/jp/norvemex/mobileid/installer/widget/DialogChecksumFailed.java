/*
 * Shows a download error that names the failed pack, appends an optional error code and offers a
 * single Cancel button. Whenever the dialog is dismissed, onDismiss sends
 * WHAT_MESSAGE_DISMISS_DIALOG with an empty bundle to the constructor's messenger. The messenger
 * and pack live only in fields, so the fragment is retained to keep them across configuration
 * changes, and setErrorCode must run before the dialog is created for the code to appear.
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
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Dialog which displays checksum failed error<br/>
 */
public class DialogChecksumFailed extends DialogFragment {

	private static Logger log = Logger.getLogger(DialogChecksumFailed.class);
	Messenger callBackMessenger = null;
	ServicePack servicePack = null;
    String errorCode = "";

	/**
	 * Neither value goes into the arguments bundle; the instance keeps them only through
	 * retention.
	 */
	public DialogChecksumFailed(Messenger callBackMessenger, ServicePack servicePack) {
		super();
		this.callBackMessenger = callBackMessenger;
		this.servicePack = servicePack;
	}

	/**
	 * With this constructor the dialog shows an empty pack name and sends no dismiss message.
	 */
	public DialogChecksumFailed() {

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
		if (servicePack == null) {
			log.i("service pack is null");
		}
		log.i("errorcode :" + errorCode);
		// The pack title fills the format placeholder, with an empty string when there is no pack.
		// errorCode stays empty unless setErrorCode was given zero or more.
		String message = String.format(getResources().getString(R.string.mts_des_dialog_download_error),
				servicePack != null ? servicePack.getTitle() : "") + errorCode;

		builder.setTitle(R.string.mts_title_dialog_download_error)
				.setMessage(message)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				});

		log.d("servicePack:" + servicePack);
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
		// Sent after the base class has handled the dismissal; a failed send is printed and not
		// retried.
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
        // Without clearing the dismiss message, destroying the retained dialog's view would call
        // onDismiss and send a dismiss message while the fragment lives on.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Negative codes leave errorCode as it was. For example, code 12 puts "12" into the
     * eh_pack_code format.
     */
    public void setErrorCode(int code) {
        if (code >= 0) {
            this.errorCode = String.format(Util.getApplication().getResources().getString(R.string.eh_pack_code), String.valueOf(code));
        }
    }
}
