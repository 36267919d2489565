/*
 * Builds read/write property delegates backed by SharedPreferences, one factory per stored type.
 * Each factory hands its typed getter and Editor setter to createPreference. The delegated
 * property's name is the preference key, so `var count by Int(prefs)` reads and writes the key
 * "count", and renaming the property changes the key.
 */
package com.evdaro.w.installer.model

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun Int(
    preferences: SharedPreferences,
    default: Int = 0
): ReadWriteProperty<Any, Int> = createPreference(preferences, default,
    SharedPreferences::getInt, SharedPreferences.Editor::putInt)

fun boolean(
    preferences: SharedPreferences,
    default: Boolean = false
): ReadWriteProperty<Any, Boolean> = createPreference(preferences, default,
    SharedPreferences::getBoolean, SharedPreferences.Editor::putBoolean)

fun long(
    preferences: SharedPreferences,
    default: Long = 0
): ReadWriteProperty<Any, Long> = createPreference(preferences, default,
    SharedPreferences::getLong, SharedPreferences.Editor::putLong)

fun string(
    preferences: SharedPreferences,
    default: String? = null
): ReadWriteProperty<Any, String?> = createPreference(preferences, default,
    SharedPreferences::getString, SharedPreferences.Editor::putString)

fun setList(
    preferences: SharedPreferences,
    default: Set<String>?
): ReadWriteProperty<Any, Set<String>?> = createPreference(preferences, default,
    SharedPreferences::getStringSet, SharedPreferences.Editor::putStringSet)

/**
 * getter and setter are extension references such as SharedPreferences::getInt, called on the
 * receiver below.
 */
private fun <T> createPreference(
    preferences: SharedPreferences,
    default: T,
    getter: SharedPreferences.(String, T) -> T,
    setter: SharedPreferences.Editor.(String, T) -> SharedPreferences.Editor
) = object : ReadWriteProperty<Any, T> {
    // Returns default when the key is absent.
    override fun getValue(thisRef: Any, property: KProperty<*>): T =
        preferences.getter(property.name, default)

    // apply() updates the in-memory value at once and writes to disk asynchronously, so a read
    // right after a set sees the new value.
    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) =
        preferences.edit().setter(property.name, value).apply()
}
