package jp.norvemex.mobileid.http.a.a;

import java.io.Serializable;

/**
 * Error passed to the callbacks: its code, the body of the error response, and where it was made.
 */
public class b implements Serializable {

    private final d mError;
    private final String mBody;
    private StackTraceElement[] mStackTrace;

    public b(d error) {
        this(error, null);
    }

    public b(d error, String body) {
        mError = error;
        mBody = body;
    }

    public d a() {
        return mError;
    }

    /** Body of the error response, or null. */
    public String b() {
        return mBody;
    }

    public void a(StackTraceElement[] stackTrace) {
        mStackTrace = stackTrace;
    }

    @Override
    public String toString() {
        return String.valueOf(mError);
    }
}
