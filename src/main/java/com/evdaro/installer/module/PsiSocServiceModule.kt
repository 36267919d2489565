/*
 * Binds PsiSocService as android.app.Service, one instance per ReceiverScope subcomponent.
 */
package com.evdaro.installer.module

import android.app.Service
import com.evdaro.installer.service.PsiSocService
import dagger.Binds
import dagger.Module

@Module
interface PsiSocServiceModule {
    @ReceiverScope
    @Binds
    fun bindPsiSocService(service: PsiSocService): Service
}
