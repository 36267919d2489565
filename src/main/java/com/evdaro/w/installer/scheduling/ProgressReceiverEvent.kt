/*
 * Event that wraps a Content item and is passed to progress receivers.
 */
package com.evdaro.w.installer.scheduling

import com.evdaro.w.installer.model.api.Content

data class ProgressReceiverEvent(
        val content: Content
)
