/*
 * Progress event that carries a text message, shown with the app's notification icon.
 */
package com.evdaro.w.installer.scheduling

import com.evdaro.w.installer.R

data class MessageProgress(
        val message: String
) : Progress(ProgressType.MESSAGE, R.drawable.ic_notification)
