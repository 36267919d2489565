/*
 * Lists content operations, each carrying a fixed integer code in value.
 */
package com.evdaro.w.installer.model.db

object Operation {
    enum class ContentOperation(val value: Int) {
        NONE(0),
        KEEP(1),
        INSTALL_REPLACE(2),
        UNINSTALL(3),
        MOVE_TO_FOLDER(4),
        ERROR(5);
    }
}
