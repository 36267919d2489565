/*
 * Shows a no-space install error whose main button opens ManagePacksActivity so the user can free
 * storage, leaving out the pack being installed. The optional error-code text comes from
 * setErrorCode and must be set before onCreateDialog builds the message. When the UI is locked,
 * that button is disabled once the dialog is shown. Every dismissal sends
 * WHAT_MESSAGE_DISMISS_DIALOG to the callback messenger when one was given. The instance is
 * retained, so packId, the messenger and the error text survive configuration changes.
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
import jp.norvemex.mobileid.installer.ManagePacksActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

public class DialogInstallErrorNoSpace extends DialogFragment {

    /**
     * Debug log.
     */
    static Logger log = Logger.getLogger(DialogInstallErrorNoSpace.class);

    /**
     * The pack id.
     */
    final String packId;

    /**
     * Messenger notified when this dialog is dismissed.
     */
    Messenger callBackMessenger;

    /**
     * Starts empty, so the message shows no code unless setErrorCode was given a non-negative
     * value.
     */
    private String errorCode = "";

    /**
     * Instantiates <code>DialogInstallErrorNoSpace</code> for re-creation by the framework, with
     * no pack id and no messenger.
     */
    public DialogInstallErrorNoSpace() {
        // With a null packId, ManagePacksActivity receives a null exclude extra; with a null
        // messenger, no dismiss message is sent.
        this(null, null);
    }

    /**
     * Instantiates <code>DialogInstallErrorNoSpace</code>.
     *
     * @param packId
     *            The pack id.
     * @param callBackMessenger
     *            The messenger notified on dismissal.
     */
    public DialogInstallErrorNoSpace(final String packId, Messenger callBackMessenger) {
        this.packId = packId;
        this.callBackMessenger = callBackMessenger;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The error-code text is added straight after the base message, so its resource string
        // supplies any spacing.
        Dialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(
                getString(R.string.no_space_install_error_title))
        .setMessage(getText(R.string.no_space_error_message) + errorCode)
        .setPositiveButton(R.string.manage_content,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        Intent i = new Intent(getActivity(),
                                ManagePacksActivity.class);

                        // exclude the current pack from the list, so user
                        // won't uninstall the pack by error.
                        i.putExtra("com.evdaro.w.installer.EXTRA_EXCLUDE_PACK_ID", packId);

                        log.v("CallStartActivity", i);
                        // The fragment starts the activity itself, and the dialog closes as a
                        // standard AlertDialog button press.
                        startActivity(i);
                    }
                })
        .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    // Empty on purpose: the AlertDialog button closes the dialog, and onDismiss
                    // then notifies the messenger.
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                    }
                }).create();

        // The buttons can only be looked up once the dialog is showing, so the lock check runs in
        // onShow rather than while the dialog is being built.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (Preferences.isUILocked()) {
                    ((AlertDialog) dialog).getButton(
                            DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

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

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // send call back to the callback messenger
        Message message = Message.obtain();
        Bundle data = new Bundle();
        message.setData(data);
        message.what = DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG;

        // A null messenger skips the send, and a RemoteException is only printed, so dismissal
        // never fails.
        try {
            if (callBackMessenger != null) {
                log.v("Messenger#send instance["
                        + callBackMessenger.toString() + "],what=["
                        + message.what + "]", message.getData());

                callBackMessenger.send(message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setErrorCode(int code) {
        // Negative codes leave errorCode unchanged. For example, code 28 formats eh_pack_code with
        // the string "28". Application resources are used, so this works before the fragment is
        // attached to an activity.
        if (code >= 0) {
            errorCode = String.format(Util.getApplication().getResources().getString(R.string.eh_pack_code), String.valueOf(code));
        }
    }
}
