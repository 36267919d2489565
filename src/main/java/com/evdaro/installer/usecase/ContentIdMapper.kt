/*
 * Maps content to its ID, replacing zero or negative IDs with 1006, the same fallback
 * onPackageRemoved uses for a missing record.
 */
package com.evdaro.installer.usecase

import com.evdaro.w.installer.model.api.Content
import io.reactivex.functions.Function

object ContentIdMapper : Function<Content, Long> {
    override fun apply(content: Content): Long {
        return toIdOrDefault(content)
    }

    private fun toIdOrDefault(content: Content): Long {
        val id = content.id
        return if (id <= 0) 1006 else id
    }
}
