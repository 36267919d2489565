/*
 * Defines the application-wide Dagger component that injects McmApplication, assembling bindings
 * from Android support injection and the job, injector, database, Gson and HTTP modules.
 */
package com.evdaro.installer.di

import com.evdaro.installer.module.AndroidInjectorsModule
import com.evdaro.installer.module.DatabaseModule
import com.evdaro.installer.module.GsonModule
import com.evdaro.installer.module.HttpModule
import com.evdaro.installer.module.JobModule
import com.evdaro.w.installer.McmApplication
import dagger.Component
import dagger.android.AndroidInjector
import dagger.android.support.AndroidSupportInjectionModule

@ApplicationScope
@Component(
    modules = [AndroidSupportInjectionModule::class, JobModule::class, AndroidInjectorsModule::class, DatabaseModule::class, GsonModule::class, HttpModule::class]
)
interface AppComponent : AndroidInjector<McmApplication>{

    @Component.Builder
    abstract class AppComponentBuilder : AndroidInjector.Builder<McmApplication>()

}
