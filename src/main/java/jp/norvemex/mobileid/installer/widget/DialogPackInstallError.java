/*
 * Builds an error dialog for a failed pack install and finishes the hosting Activity once the
 * dialog is dismissed. The first factory builds a title and message from a status code, an error
 * count and an optional reason. The second takes text that is already final. Both store the text
 * under the "title" and "message" arguments, which onCreateDialog reads back. The fragment is
 * retained across configuration changes, and onStart applies custom fonts to the dialog's views.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.util.CustomTextView;

public class DialogPackInstallError extends DialogFragment {

    private static Logger log = Logger.getLogger(DialogPackInstallError.class);

    public static DialogPackInstallError newInstance(Context ctx, String packName, int code, String reason, int errorCount) {
        if (log.isDebugLoggable())
            log.d("newInstance(): packName = " + packName + " code = " + code + " reason = " + reason + " errorCount = " + errorCount);
        DialogPackInstallError fragment = new DialogPackInstallError();
        String title;
        // Code 400 selects the layout-failure title; any other code, 380 included, formats the
        // pack name into the install-failure title.
        title = code == 400 ? ctx.getString(R.string.eh_pack_layout_fail_title) : code == 380 ? String
                .format(ctx.getString(R.string.eh_pack_install_fail_title), packName) : String
                .format(ctx.getString(R.string.eh_pack_install_fail_title), packName);
        StringBuilder sb = new StringBuilder();

        // An errorCount of 1 adds the single-item line, and anything above 1 adds the plural line
        // with the count; for example, 3 appends a newline and the items string with 3 formatted
        // in. Zero or a negative count adds nothing.
        if (errorCount == 1) {
            sb.append("\n");
            sb.append(ctx.getString(R.string.eh_pack_install_fail_item));
        } else if (errorCount > 1) {
            sb.append("\n");
            sb.append(String.format(ctx.getString(R.string.eh_pack_install_fail_items), errorCount));
        }

        // The code line is always appended, with the code passed as text, so 380 becomes "380".
        sb.append(String.format(ctx.getString(R.string.eh_pack_code), String.valueOf(code)));

        // A null or empty reason is skipped, so the message then ends with the code line.
        if (reason != null && reason.length() > 0) {
            sb.append(reason);
        }

        // Keeping the text in arguments lets the framework hand it back when it recreates the
        // fragment.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", sb.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No formatting is applied here; the caller's title and message are shown as given.
     */
    public static DialogPackInstallError newInstance(String title, String message) {
        DialogPackInstallError fragment = new DialogPackInstallError();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public DialogPackInstallError() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance across a configuration change instead of building a new
        // one.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires arguments set by one of the factories; getArguments() is null for an instance
        // created only through the constructor.
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Cancel only dismisses; finishing the Activity happens in onDismiss.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        // The back key can cancel the dialog, which also ends in onDismiss, but touches outside it
        // are ignored.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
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
        // The dialog window exists by onStart, so its decor view can be walked.
        CustomTextView.applyFonts(getDialog().getWindow().getDecorView());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal, whether by button or back key, ends the hosting Activity.
        getActivity().finish();
        super.onDismiss(dialog);
    }
}
