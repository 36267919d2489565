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
import android.widget.TextView;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.CustomTextView;

/**
 * Dialog is to start the pack download in the background.
 */
public class DialogDownloadPack extends DialogFragment {

    /**
     * Debug log.
     */
    static final Logger log = Logger.getLogger(DialogDownloadPack.class);

    /**
     * The tag for DialogDownloadPack.
     */
    private static final String TAG_DIALOG = "dialog";

    /**
     * Messenger the dismiss callback is sent to.
     */
    Messenger mCallBackMessenger;

    /**
     * Pack to continue downloading as a background thread.
     */
    ServicePack mPack;

    /**
     * Instantiates DialogDownloadPack.
     */
    public static DialogDownloadPack newInstance(ServicePack pack, Messenger messenger) {
        // The pack and messenger are kept only in fields, not in fragment arguments, so they last
        // only as long as this instance is retained.
        final DialogDownloadPack dialog = new DialogDownloadPack();
        dialog.mPack = pack;
        dialog.mCallBackMessenger = messenger;
        return dialog;
    }

    /**
     * For Fragment lifecycle.
     * @param savedInstanceState The instance saved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.d("onCreate()");
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so mPack and mCallBackMessenger stay
        // set; onDestroyView also checks this flag.
        setRetainInstance(true);
    }

    /**
     * For Fragment lifecycle.
     */
    @Override
    public void onResume() {
        log.d("onResume()");
        super.onResume();
    }

    /**
     * For Fragment lifecycle.
     */
    @Override
    public void onPause() {
        log.d("onPause()");
        super.onPause();
    }


    /**
     * For Dialog lifecycle.
     * @param dialogInterface The listener interface for receiving a dialog event.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        log.d("onDismiss()");
        super.onDismiss(dialogInterface);

        // Send the result to the listening activity.
        Message message = Message.obtain();
        Bundle data = new Bundle();
        // The listener receives the pack under the key "sp". The what value 104 is the same one
        // every other dialog in this package sends on dismissal.
        data.putSerializable("sp", mPack);

        message.setData(data);
        message.what = DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG;
        // Stays false when the messenger is null or send throws a RemoteException. In either case
        // the finally block finishes the host activity.
        boolean messageSent = false;
        try {
            if (getMessenger() != null) {
                log.v("Messenger#send instance[" + mCallBackMessenger.toString()
                        + "],what=[" + message.what + "]", message.getData());
                getMessenger().send(message);
                messageSent = true;
            } else {
                log.d("onDismiss()"
                        + "messenger NULL; DISMISS not sent");
            }
        } catch (RemoteException e) {
            log.w("onDismiss()" + e.toString());
        } finally {
            // Finish the activity ourselves when nobody was notified.
            if (!messageSent && (getActivity() != null)
                    && !getActivity().isFinishing()) {
                getActivity().finish();
            }
        }
    }

    /**
     * For Dialog lifecycle. {@inheritDoc}
     * @param savedInstanceState The instance saved.
     * @return The created dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.downloading);
        // mPack must be non-null here. Its title fills the placeholder in the
        // downloading_in_bg_message format string.
        dialog.setMessage(String.format(
                getString(R.string.downloading_in_bg_message),
                mPack.getTitle()));
        // This button relaunches the current screen: the activity finishes and is started again
        // with the intent it was opened with.
        dialog.setButton(
                AlertDialog.BUTTON_POSITIVE, getString(R.string.cont),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read the intent before finish() so the relaunch carries the same extras.
                        Intent intent = getActivity().getIntent();
                        getActivity().finish();
                        getActivity().startActivity(intent);
                    }
                });
        // DialogFragment applies its own cancelable flag to the dialog after this method returns,
        // so the back key follows setCancelable(true) below. Only outside touches are ignored for
        // certain.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        setCancelable(true);

        dialog.setIcon(R.drawable.icon);

        return dialog;
    }

    /**
     * For Fragment lifecycle. {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        /*
         * Since this dialog is being retained, clear the dismiss message so
         * it is not dismissed when its view is destroyed.
         */
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * For Dialog lifecycle. {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        // This must follow super.onStart(), which shows the dialog. Only after that does the decor
        // view hold the title and message views.
        CustomTextView.applyFonts(getDialog().getWindow().getDecorView());
        TextView v =(TextView)getDialog().getWindow().getDecorView().findViewById(android.R.id.message);
        if (v!=null) {
            log.d("onStart(): FOUND THE MESSAGE; text size = " + v.getTextSize());
        } else {
            log.d("onStart(): DID NOT FIND THE MESSAGE");
        }
    }

    /**
     * Get the reference to the Messenger.
     * @return the messenger reference.
     */
    private Messenger getMessenger() {
        if (log.isVerboseLoggable() && mCallBackMessenger==null)
            log.v("getMessenger(): MESSENGER IS NULL; RETURNING NULL");
        // Returns the field itself, which is null when newInstance was given no messenger.
        return mCallBackMessenger;
    }
}
