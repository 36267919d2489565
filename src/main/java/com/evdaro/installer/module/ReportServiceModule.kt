/*
 * Binds ReportService to itself under ReportScope, matching the scope of its subcomponent.
 */
package com.evdaro.installer.module

import com.evdaro.installer.service.ReportService
import dagger.Binds
import dagger.Module

@Module
@Suppress("unused")
interface ReportServiceModule {
    @ReportScope
    @Binds
    fun bindReportService(service: ReportService): ReportService
}
