package com.evdaro.w.installer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evdaro.w.installer.util.UrlImageViewHelper;

import java.util.List;

/**
 * Shows a pack's screenshots full screen: extras URLS (the image URLs) and INDX (the one shown
 * first); a tap shows the next one.
 */
public class ScreenshotViewer extends Activity {

	private List<String> mUrls;
	private int mIndx;
	private ImageView mImage;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUrls = (List<String>) getIntent().getSerializableExtra("URLS");
		mIndx = getIntent().getIntExtra("INDX", 0);
		mImage = new ImageView(this);
		setContentView(mImage);
		if (mUrls == null || mUrls.isEmpty()) {
			finish();
			return;
		}
		mImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mIndx = (mIndx + 1) % mUrls.size();
				show();
			}
		});
		show();
	}

	private void show() {
		UrlImageViewHelper.setUrlDrawable(mImage, mUrls.get(Math.min(mIndx, mUrls.size() - 1)));
	}
}
