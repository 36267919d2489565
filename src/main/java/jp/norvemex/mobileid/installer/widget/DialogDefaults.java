/*
 * After a successful install, offers to apply the pack's wallpaper and sounds. onCreateDialog
 * reads from the arguments which of the wallpaper file and ringtone, notification and alarm URIs
 * are present. It builds the shared layout through DialogBase, then sets the centre text, the OK
 * and Not now buttons, the icon and the title. Both buttons send WHAT_MESSAGE_DISMISS_DIALOG to
 * the callback messenger. OK also carries what to apply, and Not now sends an empty bundle.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import java.io.File;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.R;

public class DialogDefaults extends DialogBase {

	static Logger log = Logger.getLogger(DialogDefaults.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so the built dialog and its captured argument values survive configuration
		// changes.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		File mW = (File) getArguments().getSerializable(
				"com.evdaro.w.installer.EXTRA_WALLPAPER_URI");
		final String mR = getArguments().getString("com.evdaro.w.installer.EXTRA_RINGTONE_URI");
		final String mN = getArguments().getString("com.evdaro.w.installer.EXTRA_NOTIFICATION_URI");
		final String mA = getArguments().getString("com.evdaro.w.installer.EXTRA_ALARM_URI");
		// Any one of the three URIs is enough; for example, an alarm URI alone makes toSetSound
		// true.
		final boolean toSetSound = mR != null || mN != null || mA != null;
		final boolean toSetWallpaper = mW != null;

		// Must run before mDialog, mCenterText, mProgress, mTopText or mPackIcon are used, since
		// it creates them; its return value is the same object as mDialog.
		super.onCreateDialog(savedInstanceState);
		mDialog.setTitle(R.string.install_success_title);

		if (toSetSound && toSetWallpaper) {
			mCenterText.setText(getString(R.string.cop_has_both));
		} else if (toSetSound) {
			mCenterText.setText(getString(R.string.cop_has_ringtone));
		} else {
			// Also reached when neither sound nor wallpaper is present, so that case shows the
			// wallpaper text.
			mCenterText.setText(getString(R.string.cop_has_wallpaper));
		}

		// Buttons are set on the created dialog rather than the builder; this works because the
		// dialog has not been shown yet.
		mDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Bundle dataBundle = new Bundle();

				// The wallpaper flag is always sent, true or false. The sound entries are added
				// only when at least one URI exists, and single URIs may still be null, e.g. a
				// ringtone-only pack sends null notification and alarm URIs.
				dataBundle.putBoolean("com.evdaro.w.installer.EXTRA_WALLPAPER",
						toSetWallpaper);

				if(toSetSound) {
					dataBundle.putString("com.evdaro.w.installer.EXTRA_RINGTONE", "VALUE");
					dataBundle.putString("com.evdaro.w.installer.EXTRA_RINGTONE_URI", mR);
					dataBundle.putString("com.evdaro.w.installer.EXTRA_NOTIFICATION_TONE", "VALUE");
					dataBundle.putString("com.evdaro.w.installer.EXTRA_NOTIFICATION_URI", mN);
					dataBundle.putString("com.evdaro.w.installer.EXTRA_ALARM_TONE", "VALUE");
					dataBundle.putString("com.evdaro.w.installer.EXTRA_ALARM_URI", mA);
				}

				Message message = Message.obtain();
				message.setData(dataBundle);
				message.what = DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG;

				log.d("setButtonOK#onClick() what[" + message.what + "]dataBundle[" + dataBundle + "]");

				// Any exception here, including one from a null messenger, is only logged; the
				// button still closes the dialog.
				try {
					log.v("Messenger#send instance[" + callBackMessenger.toString() + "],what=[" + message.what + "]",
							message.getData());
					callBackMessenger.send(message);
				} catch (Exception e) {
					log.w("setButton() Alert OK exception", e);
				}
			}
		});
		mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.not_now),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Bundle dataBundle = new Bundle();
				Message message = Message.obtain();

				message.setData(dataBundle);
				message.what = DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG;

				log.d("setButtonCancel#onClick() what[" + message.what + "]dataBubdle[" + dataBundle + "]");

				try {
					log.v("Messenger#send instance[" + callBackMessenger.toString() + "],what=[" + message.what + "]",
							message.getData());

					callBackMessenger.send(message);
				} catch (Exception e) {
					log.w("setButton() Alert Cancel exception", e);
				}
			}
		});

		// mServicePack is always a ServicePackMts after super.onCreateDialog, so the icon is
		// loaded from its file path.
		setUrlDrawable(mPackIcon, mServicePack);

		// The progress area is hidden, and the top text shows the pack title, taken from the
		// "name" argument when no pack was passed.
		mProgress.setVisibility(View.GONE);
		mTopText.setText(mServicePack.getTitle());

		return mDialog;
	}

	@Override
	public void onDestroyView() {
        // Stops the retained dialog's view teardown from dismissing it through the dismiss
        // message.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
