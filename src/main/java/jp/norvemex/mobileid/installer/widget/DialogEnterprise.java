package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Preferences;

/**
 * Dialog which shows whether an update is available for a pack.
 */
public class DialogEnterprise extends DialogFragment {

    /**
     * Debug log.
     */
    private static Logger log = Logger.getLogger(DialogEnterprise.class);

    /**
     * Msg type.
     */
    private final int megType;

    /**
     * The pack id.
     */
    final String packId;

    /**
     * Instantiates <code>DialogEnterprise</code> for re-creation by the framework, which does not
     * keep the message type or pack id; it shows the no-update message.
     */
    public DialogEnterprise() {
        this(0, null);
    }

    /**
     * Instantiates <code>DialogEnterprise</code>.
     *
     * @param msgType
     *            The update msg type.
     * @param packId
     *            The pack id.
     */
    public DialogEnterprise(int msgType, final String packId) {
        // These values are held only in final fields, not in arguments. setRetainInstance(true) in
        // onCreate keeps them across rotation.
        megType = msgType;
        this.packId = packId;
    }

    /**
     * @param savedInstanceState
     *            The instance saved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * @param savedInstanceState
     *            The instance saved.
     * @return The created dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        // Message type 1: an update is available.
        if (megType == 1) {
            b.setTitle(getString(R.string.an_update_available));
            b.setMessage(getString(R.string.update_ready_to_install));

            if (log.isDebugLoggable()) {
                log.d("handleMessage(): handle update for " + packId);
            }

            b.setPositiveButton(R.string.mts_update_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The install broadcast and the update-ready flag are both issued
                            // before the host activity finishes.
                            InstallerUtil.sendPackInstallWillBegin();
                            Preferences.setPackUpdateRequestReady(true);
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    });
            b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            b.setTitle(getString(R.string.pack_is_up_to_date));
            b.setMessage(getString(R.string.no_updates_available));

            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        AlertDialog dialog = b.create();
        // DialogFragment later applies its own cancelable flag, which defaults to true, so the
        // back key closes the dialog. Outside touches never do.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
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
    public void onStart() {
        super.onStart();
        log.d("onStart(): getting decor view");

        // Placed after super.onStart(), which shows the dialog, so the decor view is built.
        CustomTextView.applyFonts(getDialog().getWindow().getDecorView());
    }
}
