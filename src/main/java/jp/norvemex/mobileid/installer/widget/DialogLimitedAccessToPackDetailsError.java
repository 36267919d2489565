/*
 * Shows an error dialog saying pack-detail operations are unavailable, optionally followed by a
 * formatted error code, and tells the caller through a Messenger when it closes. onCreateDialog
 * reads errorCode only once, so the creator must call setErrorCode before the dialog is built. The
 * single Cancel button closes the dialog. Each dismissal then sends WHAT_MESSAGE_DISMISS_DIALOG if
 * a messenger was given.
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

public class DialogLimitedAccessToPackDetailsError extends DialogFragment {

    private static Logger log = Logger.getLogger(DialogLimitedAccessToPackDetailsError.class);

    Messenger callBackMessenger;
    ServicePack servicePack;
    /**
     * Stays empty until setErrorCode gets a non-negative code. In that case the message ends with
     * a single trailing space.
     */
    String errorCode = "";

    /**
     * Framework re-creation path. Without a messenger, dismissal notifies no one.
     */
    public DialogLimitedAccessToPackDetailsError() {
        this.callBackMessenger = null;
        this.servicePack = null;
    }

    public DialogLimitedAccessToPackDetailsError(Messenger callBackMessenger, ServicePack servicePack) {
        this.callBackMessenger = callBackMessenger;
        this.servicePack = servicePack;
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
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (servicePack == null) {
            log.d("service pack is null");
        }
        log.d("errorcode: " + errorCode);

        // String.format with no arguments still parses the resource text, so a percent sign in it
        // is read as a format specifier.
        String message = String.format(getResources().getString(R.string.eh_pack_detail_operation_unavailable_msg));
        message += " " + errorCode;

        builder.setTitle(String.format(getResources().getString(R.string.eh_pack_detail_operation_unavailable_title))).setMessage(message).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        builder.setIcon(R.drawable.icon);
        // The builder is set non-cancelable, but the created dialog is then set cancelable. The
        // back key therefore closes it, while outside taps do not.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        log.d("onDismiss()");
        // Sends WHAT_MESSAGE_DISMISS_DIALOG with an empty Bundle after every dismissal, whether
        // from Cancel or the back key.
        Message message = Message.obtain();
        Bundle data = new Bundle();
        message.setData(data);
        message.what = DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG;
        try {
            if (callBackMessenger != null) {
                log.v("Messenger#send instance[" + callBackMessenger.toString() + "],what=[" + message.what + "]", message.getData());
                callBackMessenger.send(message);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public void setErrorCode(int errorCode) {
        // A negative code leaves the previous text in place. For example, 12 becomes the
        // eh_pack_code string formatted with "12". Resources come from the application, so this
        // works before the fragment is attached.
        if (errorCode >= 0) {
            String errorCodeText = String.format(Util.getApplication().getResources().getString(R.string.eh_pack_code), String.valueOf(errorCode));
            this.errorCode = errorCodeText;
        }
    }
}
