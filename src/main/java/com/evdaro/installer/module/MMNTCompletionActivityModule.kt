/*
 * Binds MMNTCompletionActivity to its own type within its generated activity subcomponent.
 */
package com.evdaro.installer.module

import com.evdaro.w.installer.ui.ott.MMNTCompletionActivity
import dagger.Binds
import dagger.Module

@Module
interface MMNTCompletionActivityModule {
    @Binds
    fun bindMMNTCompletionActivity(activity: MMNTCompletionActivity): MMNTCompletionActivity
}
