package jp.norvemex.mobileid.http.a.a;

import java.io.Serializable;

/**
 * Error code of a network call: a kind (a = request error, b = download error) and a reason
 * (c to l), plus the HTTP status when the server answered with an error.
 */
public class d implements Serializable {

    public static final String a = "ERROR_REQUEST";
    public static final String b = "ERROR_DOWNLOAD";
    public static final String c = "REASON_NO_CONNECTION";
    public static final String d = "REASON_NO_SPACE";
    public static final String e = "REASON_UNHANDLED_HTTP_CODE";
    public static final String f = "REASON_ENTERPRISE_CONNECTION";
    public static final String g = "REASON_UNKNOWN";
    public static final String h = "REASON_TIMEOUT";
    public static final String i = "REASON_CANCELED";
    public static final String j = "REASON_REJECT_REGISTRATION";
    public static final String k = "REASON_USE_WIFI";
    public static final String l = "REASON_CHECKSUM_FAILED";

    private final String mKind;
    private final String mReason;
    private final int mHttpStatus;

    public d(String kind, String reason) {
        this(kind, reason, 0);
    }

    public d(String kind, String reason, int httpStatus) {
        mKind = kind;
        mReason = reason;
        mHttpStatus = httpStatus;
    }

    /** True when the reason is the given code (the kind only tells where the error arose). */
    public boolean a(String code) {
        return code.equals(mReason);
    }

    public String a() {
        return toString();
    }

    /** HTTP status of the error response, 0 when there was none. */
    public int b() {
        return mHttpStatus;
    }

    @Override
    public String toString() {
        return mKind + " " + mReason + (mHttpStatus != 0 ? " http_status:" + mHttpStatus : "");
    }
}
