/*
 * Rx predicate that passes content unless its installContentState is 3; onPackageRemoved uses it
 * to drop such records.
 */
package com.evdaro.installer.usecase

import com.evdaro.w.installer.model.api.Content
import io.reactivex.functions.Predicate

object ContentActiveFilter : Predicate<Content> {
    override fun test(content: Content): Boolean {
        return isContentActive(content)
    }

    private fun isContentActive(content: Content): Boolean {
        content.id // value is read but not used
        return content.installContentState != 3
    }
}
