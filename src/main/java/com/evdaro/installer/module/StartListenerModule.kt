/*
 * Binds StartListener to its own type within its generated receiver subcomponent.
 */
package com.evdaro.installer.module

import com.evdaro.installer.receiver.StartListener
import dagger.Binds
import dagger.Module

@Module
interface StartListenerModule {
    @Binds
    fun bindStartListener(receiver: StartListener): StartListener
}
