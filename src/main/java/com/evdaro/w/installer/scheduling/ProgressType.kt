/*
 * Kinds of progress with their integer codes: MESSAGE 0, DOWNLOAD 1, INSTALL 2.
 */
package com.evdaro.w.installer.scheduling

enum class ProgressType(val code: Int) {
    MESSAGE(0),
    DOWNLOAD(1),
    INSTALL(2);
}
