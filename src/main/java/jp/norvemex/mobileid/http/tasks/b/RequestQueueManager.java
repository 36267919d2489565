package jp.norvemex.mobileid.http.tasks.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import jp.norvemex.mobileid.http.tasks.d.FileDownloadRequest;
import jp.norvemex.mobileid.http.tasks.d.JsonStringRequest;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;

/** The one Volley request queue of the application, with its image loader. */
public class RequestQueueManager {

    /** Status passed to the callbacks when a request succeeded (or had no HTTP answer). */
    public static final int STATUS_OK = 200;

    private static RequestQueueManager sInstance;

    private final RequestQueue mQueue;
    private ImageLoader mImageLoader;

    private RequestQueueManager(Context context) {
        mQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized RequestQueueManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RequestQueueManager(context);
        }
        return sInstance;
    }

    public void add(JsonStringRequest request) {
        mQueue.add(request);
    }

    public void add(FileDownloadRequest request) {
        mQueue.add(request);
    }

    /** Cancels the download of the request. */
    public void cancel(DownloadRequest request) {
        mQueue.cancelAll(request.getId());
    }

    /** Drops the cached answers, so the next request goes to the server. */
    public void clearCache() {
        mQueue.getCache().clear();
    }

    public synchronized ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(mQueue, new ImageLoader.ImageCache() {
                private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return mCache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    mCache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }
}
