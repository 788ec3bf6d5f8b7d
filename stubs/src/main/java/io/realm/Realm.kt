// Stands in for io.realm.Realm: a handle on the in-memory RealmStore.
package io.realm

import android.content.Context
import java.io.Closeable

class Realm private constructor(val configuration: RealmConfiguration?) : Closeable {

    fun <E : RealmModel> copyToRealmOrUpdate(obj: E): E {
        RealmStore.save(obj)
        return obj
    }

    fun <E : RealmModel> copyToRealm(obj: E): E = copyToRealmOrUpdate(obj)

    override fun close() {}

    companion object {
        private var defaultConfiguration: RealmConfiguration? = null

        // The store lives as long as the process: the app's start begins with an empty one.
        @JvmStatic
        fun init(context: Context) = RealmStore.clear()

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm = Realm(defaultConfiguration)

        @JvmStatic
        fun getInstance(configuration: RealmConfiguration): Realm = Realm(configuration)
    }
}
