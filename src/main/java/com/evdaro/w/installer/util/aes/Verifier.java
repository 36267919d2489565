package com.evdaro.w.installer.util.aes;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class Verifier implements HostnameVerifier {

    // Captured at construction so that installing this verifier as the default does not recurse
    private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String host, SSLSession session) {
        // Delegates every check unchanged, so this accepts exactly the hosts the captured default
        // verifier accepts.
        return defaultVerifier.verify(host, session);
    }

}
