// Stands in for io.realm.RealmConfiguration and its Builder.
package io.realm

/**
 * Building only stores these values: unlike Realm, opening an instance here never runs the
 * migration.
 */
class RealmConfiguration private constructor(
    val schemaVersion: Long,
    val migration: RealmMigration?,
    val allowWritesOnUiThread: Boolean
) {
    class Builder {
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null
        private var allowWritesOnUiThread = false

        fun schemaVersion(version: Long) = apply { schemaVersion = version }
        fun migration(migration: RealmMigration) = apply { this.migration = migration }
        fun allowWritesOnUiThread(allow: Boolean) = apply { allowWritesOnUiThread = allow }
        fun build() = RealmConfiguration(schemaVersion, migration, allowWritesOnUiThread)
    }
}
