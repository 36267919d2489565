package com.evdaro.url.query;

import java.util.Map;

public final class Headers2 extends QueryParams {

    final public void addHeader(String key, String value) {
        super.putParam(key, value);
    }

    // One "key:value" line per header, in key order, each ending with a new line.
    final public String buildHeaderString() {
        StringBuilder headerSt = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            headerSt.append(entry.getKey()).append(":").append(entry.getValue()).append("\n");
        }
        return headerSt.toString();
    }
}
