/*
 * Holds a private log-tag constant string for the Ott service.
 */
package com.evdaro.installer.service

class OttServiceTags {
    companion object {
        private const val TAG = "OttService"
    }
}
