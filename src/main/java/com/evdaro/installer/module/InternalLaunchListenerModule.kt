/*
 * Exposes InternalLaunchListener as a BroadcastReceiver binding inside the subcomponent
 * dagger.android generates for that receiver.
 */
package com.evdaro.installer.module

import android.content.BroadcastReceiver
import com.evdaro.installer.receiver.InternalLaunchListener
import dagger.Binds
import dagger.Module

@Module
interface InternalLaunchListenerModule {
    @Binds
    fun bindInternalLaunchListener(listener: InternalLaunchListener): BroadcastReceiver
}
