// Stands in for Kotlin-Realm-Extensions (com.vicpin.krealmextensions): queries and saves over the in-memory Realm store.
package com.vicpin.krealmextensions

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmModel
import io.realm.RealmQuery
import io.realm.RealmStore

typealias Query<T> = RealmQuery<T>.() -> Unit

@PublishedApi
internal fun <T : RealmModel> find(c: Class<T>, query: Query<T>): List<T> =
    RealmStore.find(c, RealmQuery(c).apply(query).conditions)

fun <T : RealmModel> T.query(query: Query<T>): List<T> = find(javaClass, query)

inline fun <reified T : RealmModel> query(noinline query: Query<T>): List<T> = find(T::class.java, query)

fun <T : RealmModel> T.queryFirst(query: Query<T>): T? = find(javaClass, query).firstOrNull()

inline fun <reified T : RealmModel> queryFirst(noinline query: Query<T>): T? = find(T::class.java, query).firstOrNull()

fun <T : RealmModel> T.queryAll(): List<T> = find(javaClass) {}

/**
 * Saves the object as given; in Kotlin-Realm-Extensions, save and createOrUpdate first call initPk
 * for an AutoIncrementPK class. Here the caller must do that.
 */
fun <T : RealmModel> T.save() = RealmStore.save(this)

fun <T : RealmModel> T.createOrUpdate() = RealmStore.save(this)

fun <T : RealmModel> Collection<T>.saveAll() = RealmStore.transaction { forEach { RealmStore.save(it) } }

fun <T : RealmModel> T.delete(myQuery: Query<T>) = RealmStore.delete(javaClass, RealmQuery(javaClass).apply(myQuery).conditions)

fun <T : RealmModel> T.deleteAll() = RealmStore.delete(javaClass, emptyList())

fun Realm.transaction(action: (Realm) -> Unit) {
    RealmStore.transaction { action(this) }
    close()
}

fun RealmConfiguration.realm(): Realm = Realm.getInstance(this)

/**
 * The realm argument is ignored and the key is found by reflection, whereas the library reads it
 * from the realm's schema.
 */
fun <T : RealmModel> T.hasPrimaryKey(realm: Realm): Boolean = RealmStore.primaryKey(javaClass) != null

fun <T : RealmModel> T.isAutoIncrementPK(): Boolean = javaClass.annotations.any { it.annotationClass.java.simpleName == "AutoIncrementPK" }

fun <T : RealmModel> Collection<T>.initPk(realm: Realm) = RealmStore.initPk(this)

class RealmConfigStore {
    companion object {
        // No model class has a configuration of its own, so callers use the default one.
        fun <T : RealmModel> fetchConfiguration(modelClass: Class<T>): RealmConfiguration? = null
    }
}
