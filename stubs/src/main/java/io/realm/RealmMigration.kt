// Stands in for io.realm.RealmMigration and the dynamic schema API a migration uses.
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

class DynamicRealm {
    val schema = RealmSchema()
}

class RealmSchema internal constructor() {
    /**
     * Returns a schema for any name, whereas Realm returns null for a class that is not in the
     * schema.
     */
    fun get(className: String): RealmObjectSchema? = RealmObjectSchema(className)
    fun create(className: String) = RealmObjectSchema(className)
}

// The stored shape follows the model classes, so field and key changes need no work here.
class RealmObjectSchema internal constructor(private val className: String) {
    fun interface Function {
        fun apply(obj: DynamicRealmObject)
    }

    fun addField(fieldName: String, fieldType: Class<*>) = this
    fun removeField(fieldName: String) = this
    fun renameField(currentFieldName: String, newFieldName: String) = this
    fun setRequired(fieldName: String, required: Boolean) = this
    fun setNullable(fieldName: String, nullable: Boolean) = this
    fun addPrimaryKey(fieldName: String) = this
    fun addRealmListField(fieldName: String, primitiveType: Class<*>) = this
    fun addRealmListField(fieldName: String, objectSchema: RealmObjectSchema) = this
    fun addRealmObjectField(fieldName: String, objectSchema: RealmObjectSchema) = this

    fun transform(function: Function): RealmObjectSchema {
        RealmStore.transaction { RealmStore.rows(className).forEach { function.apply(DynamicRealmObject(it)) } }
        return this
    }
}

class DynamicRealmObject internal constructor(private val row: Any) {
    fun setBoolean(fieldName: String, value: Boolean) = set(fieldName, value)
    fun setString(fieldName: String, value: String) = set(fieldName, value)
    fun setLong(fieldName: String, value: Long) = set(fieldName, value)

    private fun set(fieldName: String, value: Any) {
        val f = RealmStore.field(row.javaClass, fieldName)
        f.set(row, if (f.type == Int::class.javaPrimitiveType || f.type == Int::class.javaObjectType) (value as Long).toInt() else value)
    }
}
