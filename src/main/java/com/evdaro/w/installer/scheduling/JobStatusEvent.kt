/*
 * Reports a job's stage, its result, and an optional error or extra text. With no arguments, both
 * stage and status default to NONE.
 */
package com.evdaro.w.installer.scheduling

import com.evdaro.installer.config.AppConfig

data class JobStatusEvent(
        val jobType: AppConfig.ProcessStage = AppConfig.ProcessStage.NONE,
        val jobStatus: ExecutionStatus = ExecutionStatus.NONE,
        val error: Throwable? = null,
        val extra: String? = null
)
