/*
 * Declares an Exception subclass whose message property is overridden as var.
 */
package com.evdaro.w.installer

class ApkUnInstallError(override var message: String) : Exception(message)
