/*
 * Dagger module that binds AppUsageService to itself under ServiceScope, giving one instance per
 * component of that scope.
 */
package com.evdaro.installer.module

import com.evdaro.installer.service.AppUsageService
import dagger.Binds
import dagger.Module

@Module
interface AppUsageServiceModule {
    @ServiceScope
    @Binds
    fun bindAppUsageService(appUsageService: AppUsageService): AppUsageService
}
