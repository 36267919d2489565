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

/**
 * Tells that the terms and conditions of a pack could not be loaded; closing it reports what=104.
 */
public class DialogTAndCError extends DialogFragment {

	static Logger log = Logger.getLogger(DialogTAndCError.class);

	ServicePack mPack;
	Messenger mClientMessenger;

	public DialogTAndCError() {
		this(null, null);
	}

	public DialogTAndCError(ServicePack pack, Messenger clientMessenger) {
		super();
		mPack = pack;
		mClientMessenger = clientMessenger;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.eh_tandc_error_title);
		builder.setMessage(R.string.eh_tandc_error_msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				try {
					if (mClientMessenger != null)
						mClientMessenger.send(Message.obtain(null, DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG));
				} catch (RemoteException e) {
					log.w("onClick()", e);
				}
			}
		});
		builder.setCancelable(false);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
}
