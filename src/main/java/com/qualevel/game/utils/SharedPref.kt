/*
 * Property delegate that stores one value under the key name in the SharedPreferences file pref,
 * opened lazily on first access. getValue picks the getter from defaultValue's runtime type, and
 * setValue picks the putter from the written value's type. Only Long, String, Int, Float and
 * Boolean are accepted; anything else, including a null default, throws IllegalArgumentException.
 */
package com.qualevel.game.utils

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SharedPref<T>(private val context: Context, private val name: String, private val defaultValue: T, private val pref :String = "sp_game") : ReadWriteProperty<Any?, T>{

    private val prefs by lazy {
        context.getSharedPreferences(pref, Context.MODE_PRIVATE)
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return findPreference(name ,defaultValue)
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        putPreference(name, value)
    }

    /**
     * apply() queues the write asynchronously, so setValue returns before it reaches disk.
     */
    private fun putPreference(name: String, value: T) {
        with(prefs.edit()) {
            when (value) {
                is Long -> putLong(name, value)
                is String -> putString(name, value)
                is Int -> putInt(name, value)
                is Float -> putFloat(name, value)
                is Boolean -> putBoolean(name, value)
                else -> throw IllegalArgumentException("This type of data cannot be saved!")
            }.apply()
        }
    }
    /**
     * If the stored key holds a different type than defaultValue, the platform getter throws
     * ClassCastException.
     */
    @Suppress("IMPLICIT_CAST_TO_ANY", "UNCHECKED_CAST")
    private fun findPreference(name: String, value: T): T {
        return with(prefs) {
            when (value) {
                is Long -> getLong(name, value)
                is String -> getString(name, value)
                is Int -> getInt(name, value)
                is Float -> getFloat(name, value)
                is Boolean -> getBoolean(name, value)
                else -> throw IllegalArgumentException("This type of data cannot be saved!")
            }
        } as T
    }
}
