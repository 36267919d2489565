/*
 * Returns the item list unchanged as an Iterable, so flattenAsFlowable emits each app tray item
 * separately.
 */
package com.evdaro.installer.usecase

import com.evdaro.w.installer.model.db.AppTrayItem
import io.reactivex.functions.Function

class IdentityListFunction : Function<List<AppTrayItem>, Iterable<AppTrayItem>> {
    @Throws(Exception::class)
    override fun apply(list: List<AppTrayItem>): Iterable<AppTrayItem> {
        return list
    }
}
