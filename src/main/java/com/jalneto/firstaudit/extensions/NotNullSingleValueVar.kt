package com.jalneto.firstaudit.extensions

import kotlin.reflect.KProperty

/**
 * Property delegate whose value must be set exactly once before it is read.
 */
class NotNullSingleValueVar<T> {
    private var value: T? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return value ?: throw IllegalStateException("${property.name} not initialized")
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // Null counts as unset, so assigning null never throws and a later non-null value is still
        // accepted.
        if (this.value == null) this.value = value
        else throw IllegalStateException("${property.name} already initialized")
    }
}
