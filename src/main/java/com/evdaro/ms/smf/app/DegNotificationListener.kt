/*
 * Single-callback interface reporting a new configuration's service name, issue value and validity
 * value.
 */
package com.evdaro.ms.smf.app

interface DegNotificationListener {
    fun onNewConfiguration(serviceName: String, issued: Long, validity: Long)
}
