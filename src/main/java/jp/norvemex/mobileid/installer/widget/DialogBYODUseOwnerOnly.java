package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.norvemex.mobileid.installer.R;

/**
 * Tells a secondary (work profile) user that only the device owner can use the installer; closing
 * it finishes the activity.
 */
public class DialogBYODUseOwnerOnly extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.byod_use_owner_only_msg);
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
}
