/*
 * Shows a non-cancelable install-failure dialog for a pack, built from fields set in the
 * constructor, with Retry and Cancel buttons. Each button sets RESULT_CANCELED, starts
 * MtsPackInstallerService with a "BUTTON_INTENT" extra of "Yes", and finishes the Activity;
 * onDismiss also finishes it. onCreate records the screen orientation, and onPause compares
 * against it. A pause with the same orientation also starts the service, while a changed
 * orientation counts as a rotation and only updates the stored value.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.mts.MtsPackInstallerService;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.installer.util.Util;

public class DialogPackInstallErrorWithRetry extends DialogFragment {
    static Logger log = Logger.getLogger(DialogPackInstallErrorWithRetry.class);
    /**
     * These values live in fields, not in arguments; only retention keeps them, and an instance
     * the framework recreates gets the no-argument defaults.
     */
    private final String packName;
    private final int code;
    private final String reason;
    private final int errorCount;
    private final Context ctx;
    final ServicePackMts servicePackMts;
    /**
     * 0 means "not yet recorded" and matches Configuration.ORIENTATION_UNDEFINED; portrait and
     * landscape are 1 and 2.
     */
    private int prevOritentation = 0;


    public DialogPackInstallErrorWithRetry() {
        // The defaults are a null pack name and reason, code 0, errorCount -1 (so no item line is
        // added) and no servicePack.
        this(null, 0, null, -1, null);
    }

    public DialogPackInstallErrorWithRetry(String packName, int code, String reason, int errorCount,
                                           ServicePackMts servicePackMts) {
        super();
        this.packName = packName;
        this.code = code;
        this.reason = reason;
        this.errorCount = errorCount;
        // The context comes from the application rather than an Activity, so it can be taken here,
        // before the fragment is attached.
        this.ctx = Util.getApplication();
        this.servicePackMts = servicePackMts;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // The title always uses the install-failure string; a null packName is formatted as
        // "null".
        String title = String.format(Util.getApplication().getString(R.string.eh_pack_install_fail_title), packName);
        StringBuilder sb = new StringBuilder();

        // An errorCount of 1 adds the single-item line and more adds the counted line; 0 or the
        // default -1 adds nothing.
        if (errorCount == 1) {
            sb.append("\n");
            sb.append(ctx.getString(R.string.eh_pack_install_fail_item));
        } else if (errorCount > 1) {
            sb.append("\n");
            sb.append(String.format(ctx.getString(R.string.eh_pack_install_fail_items), errorCount));
        }

        // The code line is always appended, and the reason only when it is non-empty.
        sb.append(String.format(ctx.getString(R.string.eh_pack_code), String.valueOf(code)));

        if (reason != null && reason.length() > 0) {
            sb.append(reason);
        }
        String message = sb.toString();
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    // setResult runs before finish() so the result is in place when the Activity
                    // closes.
                    public void onClick(DialogInterface dlg, int sumthin) {

                        getActivity().setResult(Activity.RESULT_CANCELED);
                        Intent in = new Intent(getActivity(), MtsPackInstallerService.class);
                        in.putExtra("BUTTON_INTENT", "Yes");
                        log.v("CallStartService", in);
                        getActivity().startService(in);
                        getActivity().finish();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel takes the same steps as Retry, so the service receives the same extra
                    // either way.
                    public void onClick(DialogInterface dialog, int which) {

                        getActivity().setResult(Activity.RESULT_CANCELED);
                        Intent in = new Intent(getActivity(), MtsPackInstallerService.class);
                        in.putExtra("BUTTON_INTENT", "Yes");
                        log.v("CallStartService", in);
                        getActivity().startService(in);
                        getActivity().finish();

                    }
                }).create();

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the fragment is retained, onCreate is not run again on rotation, and
        // prevOritentation keeps its value.
        setRetainInstance(true);

        // Only the first call records the orientation; later updates come from onPause.
        if (prevOritentation == 0) {
            prevOritentation = getResources().getConfiguration().orientation;
        }
    }

    @Override
    public void onDestroyView() {
// Clear the dismiss message so the retained dialog is not dismissed with the view.
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();


        log.d("onStart(): getting decor view");
        CustomTextView.applyFonts(getDialog().getWindow().getDecorView());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        log.d("onDismiss at retryandcancel was called");
        // The Activity is finished whichever button or path caused the dismissal.
        getActivity().finish();
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        boolean isRotation;

        // For example, if 1 was recorded and the configuration now reports 2, isRotation is true
        // and 2 is stored; if it still reports 1, the service is started.
        int currentOrientation = getResources().getConfiguration().orientation;
        log.d("currentOrientation = " + currentOrientation + " prevOritentation " + prevOritentation);
        if (currentOrientation == prevOritentation) {
            isRotation = false;
        } else {
            isRotation = true;
        }

        if (!isRotation) {
            log.d("isRotation false at onPause(), DialogPackInstallErrorWithRetry class");
            // Not paused by a rotation: restart the installer service
            Intent in = new Intent(getActivity(), MtsPackInstallerService.class);
            in.putExtra("BUTTON_INTENT", "Yes");
            log.v("CallStartService", in);
            // Finishing the Activity from a button also pauses it, so in that case this start
            // follows the one the button already made.
            getActivity().startService(in);
        } else {
            log.d("isRotation true at onPause(), DialogPackInstallErrorWithRetry class");
            // Remember the new orientation for when the dialog is restored after the rotation
            prevOritentation = currentOrientation;
        }
        super.onPause();
    }
}
