/*
 * Tells the user that storage is insufficient and offers either to open a content-management
 * screen or to cancel. However the dialog closes, onDismiss finishes the host activity, so closing
 * this dialog ends the screen that showed it. The instance is retained, and its dismiss message is
 * cleared on view teardown, so the dialog stays open across configuration changes.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;

/**
 * Dialog informing user that space is insufficient
 *
 */
public class DialogNoSpace extends DialogFragment {

    static Logger log = Logger.getLogger(DialogNoSpace.class);


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ダイアログオブジェクト保持のため、onDestroy()時にDialogオブジェクトの破棄をしない。
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        // The manage-content button starts an activity by a custom action string. If nothing
        // handles it, ActivityNotFoundException is logged. The button press still dismisses the
        // dialog, which then finishes the activity.
        return new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.no_space_error_title))
            .setMessage(getText(R.string.no_space_error_message))
            .setPositiveButton(R.string.manage_content, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                                try {
                                        final String action = "jp.nssol.mdx2.action.CREATE_APP_SETTINGS_INSTALLER_DIALOG";
                                        startActivity(new Intent(action));
                                } catch (final ActivityNotFoundException ev) {
                                        log.w("DialogAppErr()", ev);
                                }

                }
            })
            .setNegativeButton(android.R.string.cancel, cancel)
            .create();
    }

    @Override
    public void onDestroyView() {
      // Clearing the dismiss message keeps view teardown during re-creation from dismissing the
      // dialog, which would otherwise reach onDismiss and finish the activity.
      if (getDialog() != null && getRetainInstance())
        getDialog().setDismissMessage(null);
      super.onDestroyView();
    }

    // on dismiss finish activity
    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Runs before super.onDismiss. getActivity() must still return the host here, or this line
        // throws.
        getActivity().finish();
        super.onDismiss(dialog);
    }
};
