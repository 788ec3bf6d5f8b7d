/*
 * A Kotlin property delegate that keeps a single value under the key name in an encrypted
 * SharedPreferences file. Reads return the stored value, or default when nothing is stored. Writes
 * are applied asynchronously. The supported types are Long, String, Int, Boolean and Float, and
 * any other type throws IllegalArgumentException. Every instance uses the same file name and
 * master key alias, so delegates with equal names share one entry.
 */
package com.jalneto.firstaudit.extensions

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlin.reflect.KProperty

// Property delegate backed by encrypted shared preferences
class Preference<T>(private val context: Context, private val name: String, private val default: T) {

    private val encryptedSharedPreferencesName = "firstauditESPreferences"

    /**
     * lazy defers creating the master key and opening the file until the first get or set, not at
     * construction.
     */
    internal val prefs: SharedPreferences by lazy {
        EncryptedSharedPreferences.create(
            context,
            encryptedSharedPreferencesName,
            MasterKey.Builder(context, "_androidx_security_master_key_")
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return findPreference(name, default)
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        putPreference(name, value)
    }

    private fun findPreference(name: String, default: T): T = with(prefs) {
        // The type is chosen from default, so a default of 0L reads with getLong. A stored value
        // of another type makes SharedPreferences throw ClassCastException.
        val res: Any = when (default) {
            is Long -> getLong(name, default)
            is String -> getString(name, default) ?: default
            is Int -> getInt(name, default)
            is Boolean -> getBoolean(name, default)
            is Float -> getFloat(name, default)
            else -> throw IllegalArgumentException("This type can be saved into Preferences")
        }

        // res has the same runtime type as default, so it matches T.
        res as T
    }

    @SuppressLint("CommitPrefEdits")
    private fun putPreference(name: String, value: T) = with(prefs.edit()) {
        // The type is chosen from value at runtime, and a null value falls into else and throws.
        when (value) {
            is Long -> putLong(name, value)
            is String -> putString(name, value)
            is Int -> putInt(name, value)
            is Boolean -> putBoolean(name, value)
            is Float -> putFloat(name, value)
            else -> throw IllegalArgumentException("This type can't be saved into Preferences")
        }.apply()
    }
}
