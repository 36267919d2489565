/*
 * Loads a bitmap for an image URL and reports it through ImageCallbacks.onComplete(bitmap, url,
 * error). URLs starting with android.resource are opened through the ContentResolver and decoded
 * synchronously on the calling thread. All others go through the shared Volley ImageLoader from
 * RequestQueueManager, whose listener reports asynchronously.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.tasks.b.RequestQueueManager;
import jp.norvemex.mobileid.http.tasks.c.NetworkUtil;
import jp.norvemex.mobileid.http.tasks.mts.callback.ImageCallbacks;

public class RequestImage {
	private final Logger log = Logger.getLogger(RequestImage.class);

	Context context;
	final String imageURL;

	ImageCallbacks imageCallbacks;

	public RequestImage(Context context, String imageURL,
			ImageCallbacks imageCallbacks) {
		this.context = context;
		this.imageCallbacks = imageCallbacks;
		this.imageURL = imageURL;
	}

	public void call() {
		if(imageURL.startsWith("android.resource")) {
			
			try {
				InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(imageURL));
				Bitmap downloadedBitmap;
				try {
					// BitmapFactory.decodeStream returns null when the data cannot be decoded, so
					// the callback can receive a null bitmap with no error.
					downloadedBitmap = BitmapFactory.decodeStream(inputStream);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException ignored) {
						}
					}
				}
				imageCallbacks.onComplete(downloadedBitmap, imageURL, null);
				return;
			} catch (FileNotFoundException e) {
				// A missing resource is reported as a null bitmap with a null error, the same
				// shape as an undecodable image.
				imageCallbacks.onComplete(null, imageURL, null);
			}
			
		} else {
			RequestImageListener listener = new RequestImageListener(imageURL);
			RequestQueueManager.getInstance(context).getImageLoader()
					.get(imageURL, listener);
		}
	}

	private class RequestImageListener implements ImageLoader.ImageListener {
		private final String imageURL;

		public RequestImageListener(final String imageURL) {
			this.imageURL = imageURL;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			log.w("onErrorResponse()", error);
			ErrorInfo errorResponse = NetworkUtil.toErrorInfo(error);
			NetworkResponse networkResponse = error.networkResponse;
			if (networkResponse != null) {
				log.d("onErrorResponse() error statusCode:"
						+ networkResponse.statusCode);
			}

			imageCallbacks.onComplete(null, imageURL, errorResponse);
		}

		@Override
		public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
			// When the image is not cached, Volley's ImageLoader calls this at once with
			// isImmediate true and a null bitmap. The callbacks can therefore get a null result
			// before the later call that carries the bitmap.
			if (response.getBitmap() != null) {
				imageCallbacks.onComplete(response.getBitmap(), imageURL, null);
			} else {
				imageCallbacks.onComplete(null, imageURL, null);
			}
		}
	}
}
