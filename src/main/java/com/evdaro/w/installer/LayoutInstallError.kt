/*
 * Declares an Exception subclass whose message is a mutable, overridable String.
 */
package com.evdaro.w.installer

class LayoutInstallError(override var message: String) : Exception(message)
