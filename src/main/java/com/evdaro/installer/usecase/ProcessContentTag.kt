package com.evdaro.installer.usecase

/**
 * Log tag used for install error messages.
 */
object ProcessContentTag {
    const val TAG = "ProcessContent"
}
