package com.evdaro.w.installer.scheduling

enum class ExecutionStatus(val code: Int) {
    /**
     * NONE uses -1, so success (0) and failure (1) keep their own codes.
     */
    NONE(-1), //No status
    EXECUTION_SUCCESSFUL(0), //Job was launched and job finished successfully
    EXECUTION_FAILED(1), //Job was launched and had error during execution
}
