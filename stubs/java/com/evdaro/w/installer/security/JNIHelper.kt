// Stand-in for JNIHelper and its native library "keys" (not in the tree; it hides the client
// credentials). The build copies this file over src/main/java's JNIHelper.kt. It loads no native
// code, so it runs on x86 and Arm alike, and hands out the value of the system property
// "mcm.keys.<what>" (empty when unset); the stand-in server reads the same properties.
package com.evdaro.w.installer.security

import android.content.Context
import javax.inject.Inject

class JNIHelper @Inject constructor() {
    fun getString(context: Context, what: Int): String = System.getProperty("mcm.keys.$what", "")
}
