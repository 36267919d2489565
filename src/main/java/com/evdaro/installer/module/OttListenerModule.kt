/*
 * Exposes OttListener as a BroadcastReceiver binding inside its generated receiver subcomponent.
 */
package com.evdaro.installer.module

import android.content.BroadcastReceiver
import com.evdaro.installer.receiver.OttListener
import dagger.Binds
import dagger.Module

@Module
interface OttListenerModule {
    @Binds
    fun bindOttListener(receiver: OttListener): BroadcastReceiver
}
