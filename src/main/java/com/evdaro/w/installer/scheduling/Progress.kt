/*
 * Sealed base for progress events; it pairs a ProgressType with an icon resource.
 */
package com.evdaro.w.installer.scheduling

sealed class Progress(
    val type: ProgressType,
    val iconResId: Int) {
}
