package com.evdaro.ms.smf.internal.util

import com.evdaro.ms.smf.PublicPreferences
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Reads the responses that [PublicPreferences.setCachedResponse] stores as
 * {"expiry_time": DATE_FORMAT text, "response": object}.
 */
internal object ResponseCache {

    /**
     * The stored response while its expiry time is ahead; an expired or unreadable entry is removed
     * and null is returned.
     */
    fun getCachedResponse(key: String, preferences: PublicPreferences): JSONObject? {
        val cached = preferences.getCachedResponse(key) ?: return null
        val expiry: Date? = try {
            SimpleDateFormat(PublicPreferences.DATE_FORMAT, Locale.US).parse(cached.optString("expiry_time"))
        } catch (e: ParseException) {
            null
        }
        val response = cached.optJSONObject("response")
        if (expiry == null || response == null || !expiry.after(Date())) {
            preferences.setCachedResponse(key, null, null)
            return null
        }
        return response
    }
}
