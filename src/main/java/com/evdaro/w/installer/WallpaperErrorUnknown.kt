/*
 * Declares an IOException subclass that takes no message, unlike its siblings.
 */
package com.evdaro.w.installer

import java.io.IOException

class WallpaperErrorUnknown : IOException()
