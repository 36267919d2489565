package com.evdaro.installer.usecase

import io.reactivex.functions.Action

/**
 * The completion callback; a finished install needs no further step.
 */
class EmptyAction : Action {

    override fun run() {
        // Nothing to do on completion
    }
}
