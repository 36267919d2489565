/*
 * Shared log tag for the app tray installer and its Rx helpers.
 */
package com.evdaro.installer.usecase

object AppTrayLogTags {
		const val TAG: String = "InstallAppTrayLayout"
}
