package com.evdaro.installer.usecase

/**
 * Column names of the launcher's PositionInfo table (AppTrayInstaller), one getter per column.
 */
class AppTrayColumns {
    fun idColumn() = "_id"
    fun componentColumn() = "component"
    fun pageIdColumn() = "pageId"
    fun typeColumn() = "type"
    fun minLabel1Column() = "minLabel1"
    fun minLabel2Column() = "minLabel2"
    fun maxLabel1Column() = "maxLabel1"
    fun maxLabel2Column() = "maxLabel2"
}
