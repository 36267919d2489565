/*
 * Declares an Exception subclass holding its message in a mutable property.
 */
package com.evdaro.w.installer

class LayoutItemPositionError(override var message: String) : Exception(message)
