/*
 * Binds LaunchListener to its own type within the subcomponent generated for that receiver.
 */
package com.evdaro.installer.module

import com.evdaro.installer.receiver.LaunchListener
import dagger.Binds
import dagger.Module

@Module
interface LaunchListenerModule {
    @Binds
    fun bindLaunchListener(receiver: LaunchListener): LaunchListener
}
