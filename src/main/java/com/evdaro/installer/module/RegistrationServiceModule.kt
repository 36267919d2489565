/*
 * Binds RegistrationService to its own type, scoped with ServiceScope2 to match its injector's
 * subcomponent.
 */
package com.evdaro.installer.module

import com.evdaro.installer.service.RegistrationService
import dagger.Binds
import dagger.Module

@Module
@Suppress("unused")
interface RegistrationServiceModule {
    @ServiceScope2
    @Binds
    fun bindRegistrationService(service: RegistrationService): RegistrationService
}
