/*
 * Declares an IOException subtype that carries no message or cause.
 */
package com.evdaro.w.installer.install

import java.io.IOException

class MtsMimeValidationFailed : IOException()
