/*
 * Dagger module that binds DownloadService to itself under DatabaseScope, giving one instance per
 * component of that scope.
 */
package com.evdaro.installer.module

import com.evdaro.installer.service.DownloadService
import dagger.Binds
import dagger.Module

@Module
interface DownloadServiceModule {
    @DatabaseScope
    @Binds
    fun bindDownloadService(downloadService: DownloadService): DownloadService
}
