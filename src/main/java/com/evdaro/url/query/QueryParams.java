package com.evdaro.url.query;

import java.util.TreeMap;

public class QueryParams {
	/**
	 * TreeMap keeps keys sorted, so built query strings list parameters alphabetically.
	 */
	protected TreeMap<String, String> params = new TreeMap<String, String>();

	// Keys are stored lower-cased; both key and value are trimmed.
	final protected void putParam(String key, String value) {
		if (key != null && value != null) {
			key = key.toLowerCase();
			params.put(key.trim(), value.trim());
		}
	}
}
