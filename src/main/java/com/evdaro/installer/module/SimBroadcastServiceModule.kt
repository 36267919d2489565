/*
 * Unscoped binding of SimBroadcastService to its own type inside its ReceiverScope subcomponent.
 */
package com.evdaro.installer.module

import com.evdaro.installer.service.SimBroadcastService
import dagger.Binds
import dagger.Module

@Module
interface SimBroadcastServiceModule {
    @Binds
    fun bindSimBroadcastService(service: SimBroadcastService): SimBroadcastService
}
