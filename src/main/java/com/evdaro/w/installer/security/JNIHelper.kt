/*
 * Loads native library keys on class initialization and exposes its strings looked up by integer
 * index.
 */
package com.evdaro.w.installer.security

import android.content.Context
import javax.inject.Inject

class JNIHelper @Inject constructor() {
    external fun getString(context: Context, what :Int) :String

    companion object {
        init {
            System.loadLibrary("keys")
        }
    }
}
