package jp.norvemex.mobileid.http.tasks.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import jp.norvemex.mobileid.http.tasks.d.j;
import jp.norvemex.mobileid.http.tasks.d.m;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;

/** The one Volley request queue of the application, with its image loader. */
public class g {

    /** Status passed to the callbacks when a request succeeded (or had no HTTP answer). */
    public static final int a_3 = 200;

    private static g sInstance;

    private final RequestQueue mQueue;
    private ImageLoader mImageLoader;

    private g(Context context) {
        mQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized g a(Context context) {
        if (sInstance == null) {
            sInstance = new g(context);
        }
        return sInstance;
    }

    public void a(m request) {
        mQueue.add(request);
    }

    public void a(j request) {
        mQueue.add(request);
    }

    /** Cancels the download of the request. */
    public void a(DownloadRequest request) {
        mQueue.cancelAll(request.getId());
    }

    /** Drops the cached answers, so the next request goes to the server. */
    public void b() {
        mQueue.getCache().clear();
    }

    public synchronized ImageLoader c() {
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
