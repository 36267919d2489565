package com.evdaro.installer.usecase

import io.reactivex.functions.Action

/**
 * Completion handler for streams where completion needs no follow-up.
 */
object NoOpAction : Action {

    override fun run() {
        // Nothing
    }
}
