/*
 * Holds the log tag shared by the database classes.
 */
package com.evdaro.installer.database

object DatabaseLogTag {
    const val TAG = "RoomDatabase"
}
