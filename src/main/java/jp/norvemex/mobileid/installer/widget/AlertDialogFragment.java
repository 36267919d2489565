/*
 * Builds an alert dialog from a title, message, button labels and listeners set through setters
 * before it is shown; onCreateDialog reads those fields when the framework creates the dialog. The
 * positive button is always added and forwards to an optional IAlertDialogFragment callback. The
 * negative button appears only for a non-empty label. Fonts are applied to the whole window on
 * start, and cancel events go to an optional listener.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import jp.norvemex.mobileid.installer.util.CustomTextView;

/**
 * Dialog which displays alert dialog
 */
public class AlertDialogFragment extends DialogFragment {
	/**
	 * Default positive label; setPositiveButtonText replaces it.
	 */
	private String positiveButtonText = "Done";
	/**
	 * Empty by default, which keeps the negative button off the dialog until setNegativeListener
	 * supplies a label.
	 */
	private String negativeButtonText = "";
	private boolean isSpinner;
	private String title;
	private String message;
	DialogInterface.OnClickListener negativeListener;
	IAlertDialogFragment iAlertDialogFragment;
	DialogInterface.OnCancelListener mCancelListener = null;

	public interface IAlertDialogFragment {
		void onClickDone();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the values set through the setters across activity
		// recreation, since none of them are stored in arguments or saved state.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(message);

		// Set Positive Button
		alertBuilder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Without a callback the positive button still closes the dialog, as AlertDialog
				// buttons do by default.
				if (iAlertDialogFragment != null) {
					iAlertDialogFragment.onClickDone();
				}
			}
		});

		// setting negative button
		if (negativeButtonText.length() > 0) {
			// The listener may be null, in which case the button only closes the dialog.
			alertBuilder.setNegativeButton(negativeButtonText, negativeListener);
		}

		Dialog dialog = alertBuilder.create();
		// Touches outside the dialog are ignored, but the fragment itself stays cancelable, so the
		// back key can still cancel it and reach onCancel.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			// Clearing the dismiss message stops a retained dialog from reporting a dismissal just
			// because its view is torn down during a configuration change.
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPositiveListener(IAlertDialogFragment iAlertDialogFragment) {
		this.iAlertDialogFragment = iAlertDialogFragment;
	}

	public void setCancelListener(final DialogInterface.OnCancelListener mCancelListener) {
		this.mCancelListener = mCancelListener;
	}

	public void setSpinner(boolean hasSpinner) {
		isSpinner = hasSpinner;
	}

	public void setPositiveButtonText(String title) {
		positiveButtonText = title;
	}

	public void setNegativeListener(String title, DialogInterface.OnClickListener listener) {
		negativeButtonText = title;
		negativeListener = listener;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ALERT DIALOG FRAGMENT", "getting decor view");
		// Runs after the dialog window exists, so the fonts reach the title, message and button
		// views that AlertDialog builds itself.
		CustomTextView.applyFonts(getDialog().getWindow().getDecorView());
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		Log.d("ALERT DIALOG FRAGMENT", "onCancel");
		if (null != mCancelListener) {
			mCancelListener.onCancel(dialog);
		}
	}

}
