/*
 * Declares an Exception subclass whose message is a mutable, overridable String.
 */
package com.evdaro.w.installer

class KickError(override var message: String) : Exception(message)
