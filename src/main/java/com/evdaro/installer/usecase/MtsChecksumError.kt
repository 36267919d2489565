/*
 * An IOException subtype with no message or cause, so it can be thrown and caught wherever
 * IOException is handled.
 */
package com.evdaro.installer.usecase

import java.io.IOException

class MtsChecksumError: IOException()
