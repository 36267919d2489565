/*
 * Dagger scope annotation carried by the ReportService injector and its binding.
 */
package com.evdaro.installer.module

import javax.inject.Scope
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ReportScope
