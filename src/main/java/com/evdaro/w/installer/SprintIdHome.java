package com.evdaro.w.installer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * The pack switcher: the installed packs (and downloads) as covers; choosing one switches the
 * home screen, wallpaper and tones to it (PackSwitcherLoader does the work).
 */
public class SprintIdHome extends Activity {

	ProgressDialog mProgressDialog;
	private PackSwitcherLoader mLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sprint_id_home);
		mLoader = new PackSwitcherLoader(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLoader.refresh(true);
	}

	@Override
	protected void onDestroy() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
}
