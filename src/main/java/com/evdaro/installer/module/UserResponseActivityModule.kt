/*
 * Binds UserResponseActivity to its own type within its generated activity subcomponent.
 */
package com.evdaro.installer.module

import com.evdaro.w.installer.ui.ott.UserResponseActivity
import dagger.Binds
import dagger.Module

@Module
interface UserResponseActivityModule {
    @Binds
    fun bindUserResponseActivity(activity: UserResponseActivity): UserResponseActivity
}
