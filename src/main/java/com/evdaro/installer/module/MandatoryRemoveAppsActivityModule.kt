/*
 * Binds MandatoryRemoveAppsActivity to its own type within the subcomponent generated for that
 * activity.
 */
package com.evdaro.installer.module

import com.evdaro.w.installer.ui.ott.MandatoryRemoveAppsActivity
import dagger.Binds
import dagger.Module

@Module
interface MandatoryRemoveAppsActivityModule {
    @Binds
    fun bindMandatoryRemoveAppsActivity(activity: MandatoryRemoveAppsActivity): MandatoryRemoveAppsActivity
}
