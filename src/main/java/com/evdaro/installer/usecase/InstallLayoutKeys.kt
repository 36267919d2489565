/*
 * Holds a file-private logging tag string that only code in this file can reach.
 */
package com.evdaro.installer.usecase

private const val LAYOUT_TAG = "InstallLayout"
