package jp.norvemex.mobileid.http.tasks.mts.callback;

import jp.norvemex.mobileid.http.a.a.b;

public interface RequestCallbacks {
    void onComplete(String data, int statusCode, b error);
}
