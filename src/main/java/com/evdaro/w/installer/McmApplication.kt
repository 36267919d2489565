/*
 * Builds the Dagger graph through AppComponent2 and, once super.onCreate has injected it, logs the
 * isOobiFlowExecuted preference.
 */
package com.evdaro.w.installer

import com.evdaro.installer.di.AppComponent2
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.Preferences
import dagger.android.AndroidInjector
import dagger.android.DaggerApplication
import javax.inject.Inject

open class McmApplication : DaggerApplication() {
    @Inject
    lateinit var preferences: Preferences

    override fun applicationInjector(): AndroidInjector<out DaggerApplication> =
        AppComponent2.builder().create(this)

    override fun onCreate() {
        // Must come before reading preferences, a lateinit field that injection here sets.
        super.onCreate()

        Logger.logDebug(TAG, "MCM has completed branding ${preferences.isOobiFlowExecuted}")
    }

    companion object {
         private const val TAG = "MCMApplication"
    }
}
