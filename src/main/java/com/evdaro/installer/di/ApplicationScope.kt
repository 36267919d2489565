/*
 * Declares a runtime-retained Dagger scope tying bindings to one component's lifetime.
 */
package com.evdaro.installer.di

import javax.inject.Scope
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ApplicationScope
