package jp.norvemex.mobileid.http.tasks.mts.callback;

import android.graphics.Bitmap;

import jp.norvemex.mobileid.http.a.a.b;

public interface ImageCallbacks {
    void onComplete(Bitmap bitmap, String url, b error);
}
