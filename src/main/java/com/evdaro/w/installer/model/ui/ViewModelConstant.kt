/*
 * Holds shared UI constants, here content view states, each carrying a Long value.
 */
package com.evdaro.w.installer.model.ui

object ViewModelConstant {
    enum class ContentViewState(val value: Long) {
        NONE(0),
        IN_PROGRESS(1),
        PROCESS_DONE(2)
    }
}
