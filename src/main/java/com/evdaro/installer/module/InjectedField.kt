/*
 * Marker annotation for fields, kept at runtime so it can be read by reflection.
 */
package com.evdaro.installer.module

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class InjectedField
