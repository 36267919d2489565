package com.evdaro.w.installer.psi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import com.evdaro.w.installer.DialogFactory;
import com.evdaro.w.installer.R;

/**
 * Base of the PSI screens: the progress bar, the choice to go on without mobile data, and the
 * dialogs 100 (server error, retry the last action), 103 (connected, no internet), 104 (no network)
 * and 105 (use the mobile network).
 */
public abstract class BaseActivity extends Activity {

	protected static boolean sIgnoreNoMobileData = false;

	protected ProgressBar mProgress;

	/** Runs again what failed (load, search). */
	protected abstract void retryLastAction();

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 100:
			return new AlertDialog.Builder(this).setTitle(getString(R.string.server_error_title))
					.setMessage(getText(R.string.server_error_message))
					.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							retryLastAction();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
		case 103:
			return DialogFactory.createDialog(this, DialogFactory.DIALOG_NETWORK_CONNECTED_NO_INTERNET);
		case 104:
			return DialogFactory.createDialog(this, DialogFactory.DIALOG_NO_NETWORK);
		case 105:
			return DialogFactory.createDialog(this, DialogFactory.DIALOG_USE_MOBILE_NETWORK);
		default:
			return DialogFactory.createDialog(this, id);
		}
	}
}
