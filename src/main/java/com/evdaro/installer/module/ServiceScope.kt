/*
 * Dagger scope annotation: a binding marked with it has one instance per component carrying it.
 */
package com.evdaro.installer.module

import javax.inject.Scope
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ServiceScope
