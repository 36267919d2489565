/*
 * Holds a private log-tag constant for the boot-complete broadcast service.
 */
package com.evdaro.installer.service

class BootCompleteBroadcastServiceTags {
    companion object {
        private const val TAG = "BootCompleteBroadcastService"
    }
}
