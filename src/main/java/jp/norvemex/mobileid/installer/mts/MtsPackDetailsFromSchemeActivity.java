/*
 * Receives a URI with a packid query parameter and decides where to send it, finishing itself on
 * every path. An empty, space-led or non-integer ID opens MtsDialogActivity with an error code,
 * and a work profile user gets an owner-only dialog. Otherwise the ID and URI scheme go to
 * DefaultConfigurationActivtiy when a default pack check or update is due, to TermsOfServices on
 * splash or first launch, or else to MtsSchemeGetPackDetailsService. The UI lock and enterprise
 * pack ID from Preferences decide whether a scheme is needed before the service is started.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.DefaultConfigurationActivtiy;
import jp.norvemex.mobileid.installer.TermsOfServices;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Scheme Activity. Validates the packid query parameter and forwards it to the pack details flow.
 */
public class MtsPackDetailsFromSchemeActivity extends Activity {
	private static Logger log = Logger.getLogger(MtsPackDetailsFromSchemeActivity.class);

	String scheme = "";
	String packid = "";
	public static Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.addToStack(this);

		Intent CallerIntent = getIntent();
		Uri uri = CallerIntent.getData();
		scheme = uri.getScheme();
		packid = uri.getQueryParameter("packid");
		log.d("scheme: " + scheme);
		log.d("packId: " + packid);

		// packid は整数以外は入力不可
		if (packid == null || packid.length() == 0 || " ".equals(packid.substring(0, 1))) {
			// Null, empty or space-led IDs get the missing-ID code; for example " 12" lands here
			// rather than in the invalid-ID branch.
			Intent intent = new Intent();
			intent.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_SCHEME);
			intent.setClass(this, MtsDialogActivity.class);
			intent.putExtra(MtsDialogActivity.EXTRA_DIALOG_ERROR_CODE, DataParameter.ErrorCode.PACK_DETAILS_NO_PACK_ID);
			log.v("CallStartActivity", intent);
			startActivity(intent);
			finish();// 自分自身を閉じる

		} else if (!isInteger(packid)) {
			// A value parseInt rejects gets the invalid-ID code; "3000000000" lands here because
			// it is above 2147483647.
			Intent intent = new Intent();
			intent.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_SCHEME);
			intent.setClass(this, MtsDialogActivity.class);
			intent.putExtra(MtsDialogActivity.EXTRA_DIALOG_ERROR_CODE, DataParameter.ErrorCode.PACK_DETAILS_INVALID_PACK_ID);
			log.v("CallStartActivity", intent);
			startActivity(intent);
			finish();// 自分自身を閉じる

		} else if (Util.isWorkProfileUser(this)) {
			// Checked only after the ID is valid, so a bad ID is reported even to a work profile
			// user.
			log.d("BYOD User!!");
			Intent intent = new Intent();
			intent.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_BYOD_USE_OWNER_ONLY);
			intent.setClass(this, MtsDialogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			log.v("CallStartActivity", intent);
			startActivity(intent);
			finish();
		} else {
			log.d("startPackProcess() NO default pack to install found. Checking if need to downlaod..");
			boolean registerUpdate = DefaultConfigurationActivtiy.shouldRegisterUpdate();
			log.d("startPackProcess() shouldRegisterUpdate: " + registerUpdate);

			// A due default pack check or a pending update takes priority over splash, terms and
			// the details service.
			if (Util.shouldMakeDefaultPackCheck() || registerUpdate) {
				Intent returnIntent = new Intent(MtsPackDetailsFromSchemeActivity.this, DefaultConfigurationActivtiy.class);
				returnIntent.putExtra("scheme", scheme);
				returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				returnIntent.putExtra("UpdatePackId", packid);
				log.v("CallStartActivity", returnIntent);
				startActivity(returnIntent);
			} else {
				// show splash screen
				if (DefaultConfigurationActivtiy.isShowSplashScreen = ConfigItems.isTrue("splashEnabled")) {
					// The if above assigns splashEnabled to the static isShowSplashScreen flag, so
					// that flag is rewritten on every pass, true or false.
					Intent callerIntentH = new Intent();
					callerIntentH.setClass(this, TermsOfServices.class);
					callerIntentH.putExtra("showSplash", true);
					callerIntentH.putExtra("scheme", scheme);
					callerIntentH.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					callerIntentH.putExtra("UpdatePackId", packid);
					log.v("CallStartActivity", callerIntentH);
					startActivity(callerIntentH);
				} else if (Preferences.isFirstLaunch()) {
					// Not showing splash-screen
					Intent callerIntentH = new Intent();
					// Same target as the splash case but without the showSplash extra.
					callerIntentH.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					callerIntentH.setClass(this, TermsOfServices.class);
					callerIntentH.putExtra("UpdatePackId", packid);
					callerIntentH.putExtra("scheme", scheme);
					log.v("CallStartActivity", callerIntentH);
					startActivity(callerIntentH);
				} else {
					if (Preferences.isUILocked()) {
						// With the UI locked, an ID other than the enterprise pack always starts
						// the details service, even with an empty scheme.
						if (!packid.equals(Preferences.getEnterprisePackId())) {

							log.d("Preferences.isUILocked(): true && !packid.equals(Preferences.getEnterprisePackId())");

							Intent intent = new Intent();
							intent.setClass(this, MtsSchemeGetPackDetailsService.class);
							intent.putExtra("scheme", scheme);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("UpdatePackId", packid);
							log.v("CallStartService", intent);
							startService(intent);
							finish();// 自分自身を閉じる

						} else {

							// When the ID matches the enterprise pack, the service is started only
							// for a non-empty scheme, the same rule used when the UI is not
							// locked.
							if (scheme != null && !scheme.equals("")) {
								Intent callerIntentH = new Intent(MtsPackDetailsFromSchemeActivity.this, MtsSchemeGetPackDetailsService.class);
								callerIntentH.putExtra("UpdatePackId", packid);
								callerIntentH.putExtra("scheme", scheme);
								log.v("CallStartService", callerIntentH);
								startService(callerIntentH);
							}
						}

					} else {
						if (scheme != null && !scheme.equals("")) {
							Intent callerIntentH = new Intent(MtsPackDetailsFromSchemeActivity.this, MtsSchemeGetPackDetailsService.class);
							callerIntentH.putExtra("UpdatePackId", packid);
							callerIntentH.putExtra("scheme", scheme);
							log.v("CallStartService", callerIntentH);
							startService(callerIntentH);
						}
					}

				}

			}
			// スキームだけのアクティビティなので呼ばれたらすぐ消える
			finish();// 自分自身を閉じる

		}
	}

	/**
	 * Returns true for anything Integer.parseInt accepts, such as "42" or "-7"; "4.2", an empty
	 * string or a value outside the int range give false.
	 */
	public static boolean isInteger(String s) {
		boolean isValidInteger = false;
		try {
			Integer.parseInt(s);

			// s is a valid integer

			isValidInteger = true;
		} catch (NumberFormatException ex) {
			// s is not an integer
		}

		return isValidInteger;

	}
}
