/*
 * Keeps query parameters in the inherited sorted map and renders them after a URL, with values
 * percent-encoded as UTF-8 and keys left as stored; buildUrl uses the URL it is given, not the
 * baseUrl field.
 */
package com.evdaro.url.query;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public final class UrlBuilder extends QueryParams {
    public String baseUrl;
    public UrlBuilder(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    final public void addParam(String key, String value) {
        // Trims before putParam's null check, so a null key or value throws NullPointerException
        // here; a repeated key, compared lower-cased, replaces the earlier value.
        super.putParam(key.trim(), value.trim());
    }

    // Appends the stored parameters to the given URL as a query string.
    final public String buildUrl(String baseUrl) {
        if (baseUrl == null) {
            return null;
        }
        // With no parameters the URL comes back unchanged, without a question mark.
        if ((params != null) && (!params.isEmpty())) {
            StringBuffer urlSt = new StringBuffer(baseUrl);
            urlSt.append("?");
            StringBuffer paramsSt = new StringBuffer();
            // TreeMap order sorts the keys, so adding b=2 and then A=x y yields url?a=x+y&b=2.
            Iterator<Map.Entry<String, String>> itrt = params.entrySet().iterator();
            boolean firstParamAdded = false;
            while (itrt.hasNext()) {
                if (firstParamAdded) {
                    paramsSt.append("&");
                }
                Map.Entry<String, String> entry = itrt.next();
                String key = entry.getKey();
                String value = encodeValue(entry.getValue());
                paramsSt.append(key).append("=").append(value);
                if (!firstParamAdded) firstParamAdded = true;
            }
            urlSt.append(paramsSt.toString());
            baseUrl = urlSt.toString();
        }

        return baseUrl;
    }

    private String encodeValue(String value) {
        if (value != null) {
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                value = null;
            }
        }
        return value;
    }
}
