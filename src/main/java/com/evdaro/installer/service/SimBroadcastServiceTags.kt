/*
 * Holds a private log-tag constant string for the SIM broadcast service.
 */
package com.evdaro.installer.service

class SimBroadcastServiceTags {
    companion object {
        private const val TAG = "SimBroadcastService"
    }
}
