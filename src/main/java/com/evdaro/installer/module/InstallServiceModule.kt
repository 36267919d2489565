/*
 * Code in the InstallService subcomponent that asks for android.app.Service receives the
 * InstallService, cached once per subcomponent.
 */
package com.evdaro.installer.module

import android.app.Service
import com.evdaro.installer.service.InstallService
import dagger.Binds
import dagger.Module

@Module
@Suppress("unused")
interface InstallServiceModule {
    @Binds
    @DatabaseScope
    fun bindInstallService(service: InstallService): Service
}
