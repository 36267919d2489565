package jp.norvemex.mobileid.http.a.a;

import java.io.Serializable;

/**
 * Error code of a network call: a kind (request or download error) and a reason, plus the HTTP
 * status when the server answered with an error.
 */
public class ErrorCode implements Serializable {

    public static final String ERROR_REQUEST = "ERROR_REQUEST";
    public static final String ERROR_DOWNLOAD = "ERROR_DOWNLOAD";
    public static final String REASON_NO_CONNECTION = "REASON_NO_CONNECTION";
    public static final String REASON_NO_SPACE = "REASON_NO_SPACE";
    public static final String REASON_UNHANDLED_HTTP_CODE = "REASON_UNHANDLED_HTTP_CODE";
    public static final String REASON_ENTERPRISE_CONNECTION = "REASON_ENTERPRISE_CONNECTION";
    public static final String REASON_UNKNOWN = "REASON_UNKNOWN";
    public static final String REASON_TIMEOUT = "REASON_TIMEOUT";
    public static final String REASON_CANCELED = "REASON_CANCELED";
    public static final String REASON_REJECT_REGISTRATION = "REASON_REJECT_REGISTRATION";
    public static final String REASON_USE_WIFI = "REASON_USE_WIFI";
    public static final String REASON_CHECKSUM_FAILED = "REASON_CHECKSUM_FAILED";

    private final String mKind;
    private final String mReason;
    private final int mHttpStatus;

    public ErrorCode(String kind, String reason) {
        this(kind, reason, 0);
    }

    public ErrorCode(String kind, String reason, int httpStatus) {
        mKind = kind;
        mReason = reason;
        mHttpStatus = httpStatus;
    }

    /** True when the reason is the given code (the kind only tells where the error arose). */
    public boolean hasReason(String code) {
        return code.equals(mReason);
    }

    public String getDescription() {
        return toString();
    }

    /** HTTP status of the error response, 0 when there was none. */
    public int getHttpStatus() {
        return mHttpStatus;
    }

    @Override
    public String toString() {
        return mKind + " " + mReason + (mHttpStatus != 0 ? " http_status:" + mHttpStatus : "");
    }
}
