/*
 * Dagger scope used by the SIM, boot-complete and PsiSoc service subcomponents.
 */
package com.evdaro.installer.module

import javax.inject.Scope
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ReceiverScope
