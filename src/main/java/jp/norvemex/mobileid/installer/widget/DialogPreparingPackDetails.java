/*
 * Shows an indeterminate loading dialog while pack details are prepared, and closes the hosting
 * Activity when an ACTION_FINISH_PREPARING broadcast arrives. The receiver is registered in
 * onResume with DialogInstalling's filter and unregistered in onPause, so it listens only while
 * the fragment is resumed. On dismissal the fragment sends WHAT_MESSAGE_DISMISS_DIALOG to the
 * optional callback Messenger, then finishes the Activity.
 */
package jp.norvemex.mobileid.installer.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.util.CustomTextView;

/**
 * ValidFragment is suppressed because the Messenger constructor is not the no-argument form the
 * framework uses to recreate fragments.
 */
@SuppressLint("ValidFragment")
public class DialogPreparingPackDetails extends DialogFragment {
    private static final String TAG_DIALOG = "dialog";
    private static Logger log = Logger.getLogger(DialogPreparingPackDetails.class);
    /**
     * Set only through the constructor, so an instance the framework recreates has null here and
     * skips the dismiss message.
     */
    Messenger callBackMessenger;

    public DialogPreparingPackDetails(){}

    public DialogPreparingPackDetails(Messenger msgr) {
        super();
        this.callBackMessenger = msgr;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention keeps callBackMessenger across a rotation, since it is held in no argument.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog dialog = new ProgressDialog(getActivity());

        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.loading_message));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(true);

        return dialog;
    }

    public void onDestroyView() {
// Clear the dismiss message so the retained dialog is not dismissed with the view.
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {

        super.onPause();
        // This must mirror the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(mPreparingReceiver);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Re-registered on each resume, so broadcasts are handled only while the fragment is
        // resumed.
        getActivity().registerReceiver(mPreparingReceiver, DialogInstalling.buildBroadcastFilter(getActivity()));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

// Notify the messenger that the dialog was dismissed.
        Message msg = Message.obtain();
        msg.setData(new Bundle());
        msg.what = DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG;

        try {
            if (callBackMessenger != null) {
                log.v("Messenger#send instance[" + callBackMessenger.toString() + "]", msg.getData());
                callBackMessenger.send(msg);

            }
        } catch (RemoteException e) {
            // A failed send is only printed; the Activity is still finished below.
            e.printStackTrace();
        }
        // Finish the hosting Activity.
        getActivity().finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("DIALOG PREPARE", "getting decor view");
       CustomTextView.applyFonts(getDialog().getWindow().getDecorView());
    }

    BroadcastReceiver mPreparingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Any other action the filter admits is ignored.
            if ("com.evdaro.w.installer.ACTION_FINISH_PREPARING".equals(action)) {
                getActivity().finish();


            }
        }
    };
}
