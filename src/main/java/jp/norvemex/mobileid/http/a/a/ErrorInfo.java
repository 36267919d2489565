package jp.norvemex.mobileid.http.a.a;

import java.io.Serializable;

/**
 * Error passed to the callbacks: its code, the body of the error response, and where it was made.
 */
public class ErrorInfo implements Serializable {

    private final ErrorCode mError;
    private final String mBody;
    private StackTraceElement[] mStackTrace;

    public ErrorInfo(ErrorCode error) {
        this(error, null);
    }

    public ErrorInfo(ErrorCode error, String body) {
        mError = error;
        mBody = body;
    }

    public ErrorCode getErrorCode() {
        return mError;
    }

    /** Body of the error response, or null. */
    public String getBody() {
        return mBody;
    }

    public void setStackTrace(StackTraceElement[] stackTrace) {
        mStackTrace = stackTrace;
    }

    @Override
    public String toString() {
        return String.valueOf(mError);
    }
}
