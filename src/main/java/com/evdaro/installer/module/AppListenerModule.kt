/*
 * Dagger module that binds AppListener to itself for injection.
 */
package com.evdaro.installer.module

import com.evdaro.installer.receiver.AppListener
import dagger.Binds
import dagger.Module

@Module
interface AppListenerModule {
    @Binds
    fun bindAppListener(appListener: AppListener): AppListener
}
