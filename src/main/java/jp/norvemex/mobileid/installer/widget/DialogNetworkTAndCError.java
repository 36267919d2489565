/*
 * Shows a fixed error dialog about a network terms-and-conditions problem, with two exits: Cancel,
 * or opening the system Settings screen. Both buttons cancel the dialog and then send
 * WHAT_MESSAGE_DISMISS_DIALOG to the client messenger, if one was given. Unlike the other dialogs
 * here, onDismiss itself sends nothing. Only the two buttons notify the client.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;

public class DialogNetworkTAndCError extends DialogFragment {
	
	static Logger log = Logger.getLogger(DialogNetworkTAndCError.class);
	
	Messenger mClientMessenger;
	
	/**
	 * For re-creation by the framework, which does not keep the messenger; a tap then only closes
	 * the dialog.
	 */
	public DialogNetworkTAndCError() {
		this(null);
	}

	public DialogNetworkTAndCError(Messenger clientMessenger) {
		super();
		mClientMessenger = clientMessenger;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		log.d("onCreate()");
		super.onCreate(savedInstanceState);
		// ダイアログオブジェクト保持のため、onDestroy()時にDialogオブジェクトの破棄をしない。   
        setRetainInstance(true);
	}	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    log.i("on create dialog - saved instance: " + savedInstanceState);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.eh_network_tandc_error_title);
		builder.setMessage(R.string.eh_network_tandc_error_msg);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
				// The message has no target Handler. Messenger.send delivers it to the handler
				// behind the client's messenger.
				Message msg = Message.obtain(null, DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG);
				try {
					if (mClientMessenger != null) {
						mClientMessenger.send(msg);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		builder.setPositiveButton(R.string.setup_wifi, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
				// startActivity on the fragment needs it to be attached to an activity when the
				// button is tapped.
				startActivity(intent);
				
				dialog.cancel();
				
				// Same notification as the Cancel button, so the client sees one dismiss message
				// whichever button was used.
				Message msg = Message.obtain(null, DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG);
				try {
					if (mClientMessenger != null) {
						mClientMessenger.send(msg);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		builder.setIcon(R.drawable.icon);
        // Builder cancel is off and outside taps are ignored, which leaves the two buttons as the
        // way to close it.
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

    @Override
    public void onDestroyView() {
        // Keeps the retained dialog open across view re-creation by clearing its dismiss message.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
