/*
 * Identity mapper that lets flattenAsFlowable emit each Activation in a loaded list as its own
 * item.
 */
package com.evdaro.installer.usecase

import com.evdaro.w.installer.model.db.Activation
import io.reactivex.functions.Function

internal object ActivationListMapper : Function<List<Activation>, List<Activation>> {
    override fun apply(list: List<Activation>): List<Activation> {
        return list
    }
}
