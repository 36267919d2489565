/*
 * Declares an Exception subclass whose message is a mutable, overridable String.
 */
package com.evdaro.w.installer

class LayoutPackageMissingError(override var message: String) : Exception(message)
