package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Tells that a pack could not be installed because its content is invalid; closing it finishes
 * the activity.
 */
public class DialogInstallErrorInvalidContent extends DialogFragment {

	String errorCode = "";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.eh_pack_install_invalid_content_title);
		builder.setMessage(getString(R.string.eh_pack_install_invalid_content_msg) + errorCode);
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (getActivity() != null) {
			getActivity().finish();
		}
	}

	public void setErrorCode(int code) {
		// Negative codes are ignored, and the message then ends without a code.
		if (code >= 0) {
			this.errorCode = String.format(Util.getApplication().getResources().getString(R.string.eh_pack_code), String.valueOf(code));
		}
	}
}
