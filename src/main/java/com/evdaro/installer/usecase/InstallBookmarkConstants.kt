package com.evdaro.installer.usecase

/**
 * Log tag shared by all bookmark install logging.
 */
object InstallBookmarkConstants {
  const val TAG = "InstallBookmarks"
}
