/*
 * Holds a private log-tag constant string for the registration service.
 */
package com.evdaro.installer.service

class RegistrationServiceTags {
    companion object {
        private const val TAG = "RegistrationService"
    }
}
