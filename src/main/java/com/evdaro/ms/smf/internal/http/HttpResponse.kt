/*
 * Holds a reply's status code (-1 until set), its body and its headers; isSuccessful treats any
 * code below 300 as success, and getHeader returns only a header's first value.
 */
package com.evdaro.ms.smf.internal.http

import java.util.HashMap

class HttpResponse {
    var statusCode = -1
    var body: String? = null
    val headers = HashMap<String, List<String>>()

    val isSuccessful: Boolean
        get() = statusCode < 300

    fun getHeader(header: String): String? {
        if (headers.containsKey(header)) {
            val headerValues = headers[header]

            if (headerValues != null && headerValues.isNotEmpty())
                return headerValues[0]
        }

        return null
    }
}
