/*
 * Declares an Exception subclass whose message can be reassigned after construction.
 */
package com.evdaro.w.installer

class LayoutItemSizeError(override var message: String) : Exception(message)
