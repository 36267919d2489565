/*
 * Warns that a pack exceeds the mobile-network size limit read from the "maxMobileNetworkPackSize"
 * config item, and offers Cancel or Wi-Fi setup. Set up Wi-Fi sends WHAT_MESSAGE_DISMISS_DIALOG
 * with the pack and PARAM_SET_UP_WIFI true to the callback Messenger, then dismisses the dialog.
 * Each dismissal with a messenger set then sends another WHAT_MESSAGE_DISMISS_DIALOG, with an
 * empty Bundle, from onDismiss. The fragment is retained so its messenger and pack fields survive
 * a rotation.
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
import jp.norvemex.mobileid.installer.util.ConfigItems;

public class DialogUseWiFi extends DialogFragment {
    static Logger log = Logger.getLogger(DialogUseWiFi.class);
    /**
     * This stays null after the no-argument constructor, which the framework uses when it
     * recreates the fragment.
     */
    Messenger callBackMessenger;
    ServicePack servicePack;

    public DialogUseWiFi() {
        super();
        callBackMessenger = null;
        servicePack = null;
    }

    public DialogUseWiFi(Messenger msgr, ServicePack pack) {
        super();
        this.callBackMessenger = msgr;
        this.servicePack = pack;
    }

    public void onCreate(Bundle savedInstanceState) {
        log.d("onCreate()");
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The same value fills the placeholder in both the title and the description.
        String maxSize=ConfigItems.getValue("maxMobileNetworkPackSize");

        String msg_title = getString(R.string.packsize_over_Nmb,maxSize);
        String msg_desc = getString(R.string.packsize_over_Nmb_desc, maxSize);

        builder.setTitle(msg_title);
        builder.setMessage(msg_desc);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Dismissing runs onDismiss, which sends the empty-Bundle message.
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.set_up_wifi, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int do_something) {

                // With no messenger, this handler sends nothing.
                if (callBackMessenger != null) {
                    Message msg = Message.obtain();

                    Bundle data = new Bundle();
                    data.putSerializable("sp", servicePack);
                    // Both messages use the same what code, so the receiver tells this one apart
                    // by the flag and the "sp" pack.
                    data.putBoolean(Constants.PARAM_SET_UP_WIFI, true);
                    if (log.isDebugLoggable()) log.d("DialogUseWiFi#onClick(): PARAM_SET_UP_WIFI set to true.");
                    msg.setData(data);

                    msg.what = DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG;
                    try {
                        if (log.isDebugLoggable())
                            log.v("DialogUseWiFi#onClick() Messenger#send instance[" + callBackMessenger.toString() + "],what=[" + msg.what + "]", msg.getData());
                        callBackMessenger.send(msg);
                        // dismiss() runs onDismiss, so a second message with an empty Bundle
                        // follows this one.
                        dismiss();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // When the send fails, the Activity is finished instead of the dialog
                        // being dismissed.
                        getActivity().finish();
                    }
                }
            }
        });

        builder.setIcon(R.drawable.icon);
        log.d("servicePack:" + servicePack);

        // Neither the back key nor an outside touch closes the dialog.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

// Notify the messenger that the dialog was dismissed.
        Message msg = Message.obtain();
        // The Bundle is empty: it carries no pack and no Wi-Fi flag.
        msg.setData(new Bundle());

        msg.what = DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG;

        try {
            if (callBackMessenger != null) {
                log.v("Messenger#send instance[" + callBackMessenger.toString() + "],what=[" + msg.what + "]", msg.getData());
                callBackMessenger.send(msg);
            }
        } catch (RemoteException e) {
            // A failed send is only printed; nothing else happens.
            e.printStackTrace();
        }
    }

    public void onDestroyView() {
// Clear the dismiss message so the retained dialog is not dismissed with the view.
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
