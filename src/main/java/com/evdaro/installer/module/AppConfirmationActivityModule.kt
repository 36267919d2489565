/*
 * Binds AppConfirmationActivity to its own type inside the subcomponent that dagger.android
 * generates for that activity.
 */
package com.evdaro.installer.module

import com.evdaro.w.installer.ui.ott.AppConfirmationActivity
import dagger.Binds
import dagger.Module

@Module
interface AppConfirmationActivityModule {
    @Binds
    fun bindAppConfirmationActivity(activity: AppConfirmationActivity): AppConfirmationActivity
}
