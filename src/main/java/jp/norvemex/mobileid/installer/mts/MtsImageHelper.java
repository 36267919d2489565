/*
 * Loads a screenshot from a URL into an ImageView through MTSClient.requestImage and handles the
 * answer in one of two ImageCallbacks listeners. One listener hides the image and reveals an error
 * text on failure, and can run a callback when the load ends. The other sets a default image
 * resource as soon as it is built and only replaces it when a bitmap arrives. Each load call
 * builds a new MTSClient and keeps it in the shared mtsClient field.
 */
package jp.norvemex.mobileid.installer.mts;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.http.tasks.mts.callback.ImageCallbacks;
import jp.norvemex.mobileid.installer.util.Util;

public class MtsImageHelper {
	private static Logger log = Logger.getLogger(MtsImageHelper.class);
	/**
	 * Replaced on every load call, so the field holds only the client of the most recent request.
	 */
	private MTSClient mtsClient;

	public void loadScreenshot(ImageView imageView, String url, TextView errorMessage) {
		loadScreenshot(imageView, url, errorMessage, null);
	}

	// onLoaded, when given, runs once the request ends with a bitmap or an error, not on the image
	// loader's first answer without a bitmap while the request is still running.
	public void loadScreenshot(ImageView imageView, String url, TextView errorMessage, Runnable onLoaded) {
		mtsClient = new MTSClient(Util.getApplication());

		ImageCallbacksListener imagecallBackerListener = new ImageCallbacksListener(imageView, errorMessage, onLoaded);
		mtsClient.requestImage(url, imagecallBackerListener);
	}

	public void loadScreenshot(ImageView imageView, String url, int defaultResourceId) {
		// With a null URL nothing is requested and no listener is built, so the default image is
		// not set either.
		if (url != null) {
			mtsClient = new MTSClient(Util.getApplication());
			ImageCallbacksListenerWithDefaultImage imagecallBackerListener = new ImageCallbacksListenerWithDefaultImage(imageView, defaultResourceId);
			mtsClient.requestImage(url, imagecallBackerListener);
		}
		else {
			log.d("loadScreenshot() url=NULL");
		}
	}

	class ImageCallbacksListener implements ImageCallbacks {
		ImageView imageView;
		TextView errorMessage;
		Runnable onLoaded;

		public ImageCallbacksListener(ImageView imageView, TextView errorMessage, Runnable onLoaded) {
			this.imageView = imageView;
			this.errorMessage = errorMessage;
			this.onLoaded = onLoaded;
		}

		@Override
		public void onComplete(Bitmap bitmap, String imageURL, ErrorInfo error) {

			// There is no return here, so if a bitmap comes with an error, the view hidden here is
			// filled and made visible again below.
			if (error != null) {
				log.w("loadImgToView() onComplete() error:" + MtsDataServerManager.getErrorMessage(error.getErrorCode()));
				imageView.setVisibility(View.GONE);
				if (errorMessage != null) {
					errorMessage.setVisibility(View.VISIBLE);
				}
			}

			if (bitmap != null) {
				log.d("onComplete() ImageView:" + imageView);
				log.d("onComplete() imageURL:" + imageURL);

				// Locks on the view itself, the same monitor the default-image listener uses, so
				// the default and the loaded bitmap are never set at the same time.
				synchronized (imageView) {
					log.d("onComplete() bitmap:" + bitmap);
					imageView.setImageBitmap(bitmap);
				}
				imageView.setVisibility(View.VISIBLE);
			}
			if (onLoaded != null && (bitmap != null || error != null)) {
				onLoaded.run();
			}
		}
	}

	class ImageCallbacksListenerWithDefaultImage implements ImageCallbacks {
		ImageView imageView;
		int defaultResourceId;

		public ImageCallbacksListenerWithDefaultImage(ImageView imageView, int defaultResourceId) {
			this.imageView = imageView;
			this.defaultResourceId = defaultResourceId;

			// Setting the placeholder in the constructor means it shows before requestImage is
			// even called.
			synchronized (imageView) {
				imageView.setImageResource(defaultResourceId);
			}
		}

		@Override
		public void onComplete(Bitmap bitmap, String imageURL, ErrorInfo error) {

			// The error is only logged and the default image set in the constructor stays in
			// place.
			if (error != null) {
				log.w("onComplete() error:" + MtsDataServerManager.getErrorMessage(error.getErrorCode()));
			}

			if (bitmap != null) {
				synchronized (imageView) {
					imageView.setImageBitmap(bitmap);
				}
				imageView.setVisibility(View.VISIBLE);
			}
		}
	}
}
