package jp.norvemex.mobileid.http.tasks.mts.callback;

import android.graphics.Bitmap;

import jp.norvemex.mobileid.http.a.a.ErrorInfo;

public interface ImageCallbacks {
    void onComplete(Bitmap bitmap, String url, ErrorInfo error);
}
