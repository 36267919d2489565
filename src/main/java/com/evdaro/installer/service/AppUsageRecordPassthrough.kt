/*
 * Returns the same request-body list it receives, unchanged, so it can serve as an RxJava mapping
 * function.
 */
package com.evdaro.installer.service

import io.reactivex.functions.Function

internal object AppUsageRecordPassthrough : Function<List<AppUsageService.AppUsageRequestBody>, List<AppUsageService.AppUsageRequestBody>> {
    override fun apply(list: List<AppUsageService.AppUsageRequestBody>): List<AppUsageService.AppUsageRequestBody> = list
}
