package jp.norvemex.mobileid.http.tasks.c;

import java.util.Locale;

/** Locale of the requests. */
public class RequestLocale {
    public static Locale get() {
        return Locale.getDefault();
    }
}
