/*
 * Shows a non-cancelable, indeterminate progress dialog naming the pack being downloaded in the
 * background. newInstance stores the pack both in a field and under the "sp" argument, and
 * onCreate restores the field from that argument when it is null. On dismissal the fragment sends
 * WHAT_MESSAGE_DISMISS_DIALOG with the pack to the callback Messenger. If there is no messenger or
 * the send fails, it finishes the Activity itself. onStart applies custom fonts and sets the
 * message text size.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.TypedValue;
import android.widget.TextView;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.CustomTextView;

public class DialogProgressDownloadPack extends DialogFragment {
	
	private static final String TAG_DIALOG = "dialog";
	private static final Logger log = Logger.getLogger(DialogProgressDownloadPack.class);
	/**
	 * This is applied with COMPLEX_UNIT_DIP, so the text is 18 dip and does not follow the user's
	 * font scale.
	 */
	private static final int SP_TEXT_SIZE = 18;
	
	Messenger mCallBackMessenger;
	ServicePack mPack;

	/**
	 * The pack is also stored in the arguments so it survives a restore. The messenger is a plain
	 * field; retention keeps it across a rotation, but the framework does not save it.
	 */
	public static DialogProgressDownloadPack newInstance(ServicePack pack, Messenger messenger) {
		
		DialogProgressDownloadPack dlg = new DialogProgressDownloadPack();
		dlg.mPack = pack;
		dlg.mCallBackMessenger = messenger;
		Bundle args = new Bundle();
		args.putSerializable("sp", pack);
		dlg.setArguments(args);
		
		return dlg;
	}

	public void onCreate(Bundle savedInstanceState) {
		log.d("onCreate()");
		super.onCreate(savedInstanceState);
		// mPack is filled only when null, so an instance from newInstance keeps its field, while a
		// recreated one reads the pack back from "sp".
		if (mPack == null && getArguments() != null) mPack = (ServicePack) getArguments().getSerializable("sp");
		setRetainInstance(true);
	}
	
	@Override
	public void onResume() {
		log.d("onResume()");
		super.onResume();
	}
	
	@Override
	public void onPause() {
		log.d("onPause()");
		super.onPause();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		log.d("onDismiss()");
		super.onDismiss(dialog);

		// Notify the messenger that the dialog was dismissed.
		Message msg = Message.obtain();
		
		Bundle data = new Bundle();
        // The receiver gets the pack under "sp", the same key newInstance uses for the argument.
        data.putSerializable("sp", mPack);
        msg.setData(data);
		
        msg.what = DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG;
        // msgSent decides in finally whether this fragment finishes the Activity; once the message
        // is delivered, it does not finish the Activity here.
        boolean msgSent = false;
        try {
        	if (getMessenger() != null) {
                // The field is logged directly because getMessenger() has just returned it as
                // non-null.
                log.v("Messenger#send instance[" + mCallBackMessenger.toString() + "],what=[" + msg.what + "]", msg.getData());
                getMessenger().send(msg);
                msgSent = true;
        	} else {
        	    log.d("onDismiss()messenger NULL; DISMISS not sent");
        	}
        } catch (RemoteException re) {
        	// A RemoteException leaves msgSent false, so finally finishes the Activity.
        	log.w("onDismiss()" + re.toString());
        } finally {
        	// If the message was not sent, finish the Activity.
        	if (!msgSent) {
        		// The guards skip finish() when the fragment is detached or the Activity is
        		// already finishing.
        		if (getActivity() != null && !getActivity().isFinishing()) getActivity().finish();
        	}
        }
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(R.string.downloading);
		// mPack must be set here; if it is null, getTitle() throws a NullPointerException.
		dialog.setMessage(String.format(getString(R.string.downloading_in_bg_message), mPack.getTitle()));
		dialog.setIcon(R.drawable.icon);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// Both the dialog and the fragment are non-cancelable, so the back key and outside touches
		// do not close it.
		setCancelable(false);
		
		return dialog;
	}
	
	public void onDestroyView() {
		// Clear the dismiss message so the retained dialog is not dismissed with the view.
		if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

    @Override
    public void onStart() {
        super.onStart();
        CustomTextView.applyFonts(getDialog().getWindow().getDecorView());

        // Set the text size of the dialog message.
        TextView tv = (TextView) getDialog().getWindow().getDecorView().findViewById(android.R.id.message);
        if (tv != null) {
            if (log.isDebugLoggable()) log.d("onStart(): Found dialog message textview; setting font size.");
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SP_TEXT_SIZE);
        }
    }

    /**
     * Returns the field as is, logging at verbose level when it is null.
     */
    private Messenger getMessenger() {
        if (log.isVerboseLoggable() && mCallBackMessenger == null) {
            log.v("getMessenger(): MESSENGER IS NULL; RETURNING NULL");
        }
        return mCallBackMessenger;
    }
}
