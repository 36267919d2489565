package com.evdaro.w.installer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.evdaro.id.logger.Logger;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows the image at a URL in an ImageView: the default bitmap at once, then the downloaded image
 * (kept in UrlImageCache) when it has arrived, unless the view was given another URL meanwhile.
 */
public final class UrlImageViewHelper {
	private static final Logger log = Logger.getLogger(UrlImageViewHelper.class);
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private UrlImageViewHelper() {
	}

	public static void setUrlDrawable(ImageView imageView, String url) {
		setUrlDrawable(imageView, url, null, null);
	}

	public static void setUrlDrawable(ImageView imageView, String url, Bitmap defaultBitmap) {
		setUrlDrawable(imageView, url, defaultBitmap, null);
	}

	/** {@code onLoaded} runs on the UI thread once the downloaded image is shown. */
	public static void setUrlDrawable(final ImageView imageView, final String url, Bitmap defaultBitmap,
			final Runnable onLoaded) {
		imageView.setTag(url);
		Bitmap cached = url == null ? null : UrlImageCache.getInstance().get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			if (onLoaded != null) onLoaded.run();
			return;
		}
		if (defaultBitmap != null) {
			imageView.setImageBitmap(defaultBitmap);
		}
		if (url == null || url.length() == 0) {
			return;
		}
		new Thread("UrlImage") {
			@Override
			public void run() {
				final Bitmap bmp;
				try {
					InputStream is = new URL(url).openStream();
					try {
						bmp = BitmapFactory.decodeStream(is);
					} finally {
						is.close();
					}
				} catch (Exception e) {
					log.w("setUrlDrawable(): " + url, e);
					return;
				}
				if (bmp == null) {
					return;
				}
				UrlImageCache.getInstance().put(url, bmp);
				sHandler.post(new Runnable() {
					public void run() {
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bmp);
							if (onLoaded != null) onLoaded.run();
						}
					}
				});
			}
		}.start();
	}
}
