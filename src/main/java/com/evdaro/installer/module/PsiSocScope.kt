/*
 * Declares a Dagger scope; runtime retention keeps it visible through reflection.
 */
package com.evdaro.installer.module

import javax.inject.Scope
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class PsiSocScope
