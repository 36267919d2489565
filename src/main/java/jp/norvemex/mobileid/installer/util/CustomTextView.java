/*
 * A TextView that, when built from a layout, loads its typeface from the app's assets under
 * fonts/. init receives the always-null mTtfName, so it picks the regular file. The static
 * applyFonts instead walks a view tree and gives each TextView Util.getDefaultTypeface() in its
 * existing style. Both share the static mContext.
 */
package jp.norvemex.mobileid.installer.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Roboto フォントを適用する TextView.<br/>
 *
 */
public class CustomTextView extends TextView {
	private static final String CTV_NORMAL = "Roboto-Regular.ttf";
	private static final String CTV_ITALIC = "Roboto-Italic.ttf";
	private static final String CTV_BOLD = "Roboto-Bold.ttf";
	private static final String CTV_BOLDITALIC = "Roboto-BoldItalic.ttf";

	/**
	 * Holds the application context rather than an activity, since a static field outlives any one
	 * view. The constructor sets it before init reads it through setNewTypeFace.
	 */
	private static Context mContext;
	private static String mFonts = "fonts/";
	private final String mTtfName = null;

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context.getApplicationContext();

		init(mTtfName);
	}


	/**
	 * Matches case-insensitively; null or any other word falls back to the regular file.
	 */
	private void init(String aType) {
		if (aType != null) {
			if (aType.equalsIgnoreCase("bold")) {
				setNewTypeFace(CTV_BOLD);
			} else if (aType.equalsIgnoreCase("italic")) {
				setNewTypeFace(CTV_ITALIC);
			} else if (aType.equalsIgnoreCase("bolditalic")) {
				setNewTypeFace(CTV_BOLDITALIC);
			} else {
				setNewTypeFace(CTV_NORMAL);
			}
		} else {
			setNewTypeFace(CTV_NORMAL);
		}
	}


	private void setNewTypeFace(String aReplacingFont) {
		// createFromAsset throws if the asset path does not exist.
		setTypeface(Typeface.createFromAsset(mContext.getAssets(), mFonts + aReplacingFont));
	}

	public static void applyFonts(View view) {
		try {
			if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				for (int i = 0; i < vg.getChildCount(); i++) {
					applyFonts(vg.getChildAt(i));
				}
			} else if (view instanceof TextView) {
				Typeface tf = ((TextView) view).getTypeface();
				// Keeps bold or italic by passing the old style on to the new typeface; a view
				// with no typeface counts as normal.
				int mode = (tf != null) ? tf.getStyle() : Typeface.NORMAL;
				if (mContext == null) {
					mContext = view.getContext().getApplicationContext();
				}
				((TextView) view).setTypeface(Util.getDefaultTypeface(), mode);
			}
		} catch (Exception e) {
			// Each recursive call has its own try, so a failure on one view is printed and its
			// siblings are still processed.
			e.printStackTrace();
		}
	}
}
