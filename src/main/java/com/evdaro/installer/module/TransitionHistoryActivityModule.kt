/*
 * Binds TransitionHistoryActivity to its own type inside the subcomponent generated for that
 * activity.
 */
package com.evdaro.installer.module

import com.evdaro.w.installer.ui.ott.TransitionHistoryActivity
import dagger.Binds
import dagger.Module

@Module
interface TransitionHistoryActivityModule {
    @Binds
    fun bindTransitionHistoryActivity(activity: TransitionHistoryActivity): TransitionHistoryActivity
}
