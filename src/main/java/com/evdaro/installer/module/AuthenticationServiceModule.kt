/*
 * Dagger module that binds AuthenticationService to itself under ServiceScope, giving one instance
 * per component of that scope.
 */
package com.evdaro.installer.module

import com.evdaro.installer.service.AuthenticationService
import dagger.Binds
import dagger.Module

@Module
interface AuthenticationServiceModule {
    @ServiceScope
    @Binds
    fun bindAuthenticationService(authenticationService: AuthenticationService): AuthenticationService
}
