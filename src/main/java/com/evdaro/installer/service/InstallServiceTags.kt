/*
 * Holds a private log-tag constant string for the install service.
 */
package com.evdaro.installer.service

class InstallServiceTags {
    companion object {
        private const val TAG = "InstallService"
    }
}
