/*
 * Declares an Exception subclass carrying a caller-supplied, mutable message string.
 */
package com.evdaro.w.installer

class ApkInstallError(override var message: String) : Exception(message)
