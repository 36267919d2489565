/*
 * Binds TestReceiver to its own type within its generated receiver subcomponent.
 */
package com.evdaro.installer.module

import com.evdaro.installer.receiver.TestReceiver
import dagger.Binds
import dagger.Module

@Module
interface TestReceiverModule {
    @Binds
    fun bindTestReceiver(receiver: TestReceiver): TestReceiver
}
