/*
 * Declares an Exception subclass carrying a message, despite its name, as Throwable.
 */
package com.evdaro.w.installer

class KickSuccess(override var message: String) : Exception(message)
