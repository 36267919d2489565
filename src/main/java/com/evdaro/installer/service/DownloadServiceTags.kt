/*
 * Holds a private log-tag constant string for the download service.
 */
package com.evdaro.installer.service

class DownloadServiceTags {
    companion object {
        private const val TAG = "DownloadService"
    }
}
