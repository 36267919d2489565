/*
 * Asks the user to confirm removing a package, with Continue and Cancel buttons. The hosting
 * activity learns of Continue through OnRemovePackageClickListener, picked up in onAttach. The
 * messenger passed to the constructor gets a WHAT_MESSAGE_DISMISS_DIALOG message on every
 * dismissal, whichever button closed the dialog. The instance is retained so the messenger field
 * survives configuration changes.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.Activity;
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
import jp.norvemex.mobileid.installer.util.CustomTextView;

/**
 * Dialog for requesting confirmation of uninstall<br/>
 * User can cancel uninstallation at this dialog
 *
 */
public class DialogConfirmUninstall extends DialogFragment {

	/**
	 * Activity listener
	 */
	OnRemovePackageClickListener mListener;
	static Logger log = Logger.getLogger(DialogConfirmUninstall.class);
	Messenger callBackMessenger = null;

	/**
	 * Listener interface
	 */
	public interface OnRemovePackageClickListener {
		public void onRemovePackageClicked();
	}

	/**
	 * The messenger is held only in this field; newInstance and the no-argument constructor leave
	 * it null, so those instances send no dismiss message.
	 */
	public DialogConfirmUninstall(Messenger callBackMessenger) {
		super();
		this.callBackMessenger = callBackMessenger;
	}

	public DialogConfirmUninstall() {
		super();

	}

	public static DialogConfirmUninstall newInstance() {
		DialogConfirmUninstall f = new DialogConfirmUninstall();

		return f;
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
		// set title
		builder.setTitle(R.string.uninstaller_confirm_title);
		builder.setIcon(R.drawable.icon);
		builder.setMessage(R.string.uninstaller_confirm_message);

		// set positive button
		builder.setPositiveButton(R.string.uninstaller_continue,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Requires the activity to implement OnRemovePackageClickListener, or
						// mListener is null. The listener runs before dismiss, so its work starts
						// before the dismiss message is sent.
						mListener.onRemovePackageClicked();
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				});
		builder.setCancelable(false);
		Dialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside(false);
		return dlg;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Applied after the window exists so the AlertDialog's own title, message and button views
		// get the fonts.
		CustomTextView.applyFonts(getDialog().getWindow().getDecorView());
	}

	@Override
	public void onDestroyView() {
		// Keeps a retained dialog's view teardown from triggering onDismiss and a spurious dismiss
		// message.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Bundle dataBundle = new Bundle();
		Message message = Message.obtain();

		message.setData(dataBundle);
		// dialog dismissed
		message.what = DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG;
		// The message is sent before super.onDismiss runs; a RemoteException is printed and
		// dropped.
		try {
			if (callBackMessenger != null) {

				log.v("Messenger#send instance[" + callBackMessenger.toString()
						+ "],what=[" + message.what + "]", message.getData());

				callBackMessenger.send(message);
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities that do not implement the interface are ignored without error.
		if (activity instanceof OnRemovePackageClickListener) {
			mListener = (OnRemovePackageClickListener) activity;
		}
	}
}
