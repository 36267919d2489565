/*
 * Declares a file-private log tag string that is visible only within this file.
 */
package com.evdaro.core.installer.scheduling

private const val TAG = "AppController"
