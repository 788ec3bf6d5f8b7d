/*
 * Shorthands constructing NotNullSingleValueVar and Preference delegates, passing their arguments
 * straight through.
 */
package com.jalneto.firstaudit.extensions

import android.content.Context

object DelegatesExt {
    fun <T> notNullSingleValue() = NotNullSingleValueVar<T>()

    fun <T> preference(context: Context, name: String, default: T) = Preference(context, name, default)
}
