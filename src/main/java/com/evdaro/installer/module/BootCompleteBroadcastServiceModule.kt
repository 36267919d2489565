/*
 * Dagger module that binds BootCompleteBroadcastService to itself without a scope, so each
 * injection may receive a new instance.
 */
package com.evdaro.installer.module

import com.evdaro.installer.service.BootCompleteBroadcastService
import dagger.Binds
import dagger.Module

@Module
interface BootCompleteBroadcastServiceModule {
    @Binds
    fun bindBootCompleteBroadcastService(bootCompleteBroadcastService: BootCompleteBroadcastService): BootCompleteBroadcastService
}
