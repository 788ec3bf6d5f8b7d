// Stands in for io.realm.RealmQuery: equalTo conditions over the fields of one model class.
package io.realm

import java.lang.reflect.Field

/**
 * Only equalTo is offered, unlike Realm's full set of query operators.
 */
class RealmQuery<E> internal constructor(private val clazz: Class<E>) {
    internal val conditions = ArrayList<Pair<Field, Any?>>()

    fun equalTo(fieldName: String, value: String?) = where(fieldName, value)
    fun equalTo(fieldName: String, value: Int?) = where(fieldName, value)
    fun equalTo(fieldName: String, value: Long?) = where(fieldName, value)
    fun equalTo(fieldName: String, value: Boolean?) = where(fieldName, value)

    private fun where(fieldName: String, value: Any?): RealmQuery<E> {
        conditions += RealmStore.field(clazz, fieldName) to value
        return this
    }
}
