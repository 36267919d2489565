package jp.norvemex.mobileid.http.tasks.mts.callback;

import jp.norvemex.mobileid.http.a.a.ErrorInfo;

public interface RequestCallbacks {
    void onComplete(String data, int statusCode, ErrorInfo error);
}
