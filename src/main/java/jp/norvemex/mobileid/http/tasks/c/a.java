package jp.norvemex.mobileid.http.tasks.c;

import java.util.Locale;

/** Locale of the requests. */
public class a {
    public static Locale a() {
        return Locale.getDefault();
    }
}
