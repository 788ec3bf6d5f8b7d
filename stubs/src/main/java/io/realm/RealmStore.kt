// Stands in for Realm's storage engine: one in-memory store per process, rows per class and primary key.
package io.realm

import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.Date
import java.util.IdentityHashMap

internal object RealmStore {
    private val tables = HashMap<Class<*>, LinkedHashMap<Any?, Any>>()
    private val fieldCache = HashMap<Class<*>, List<Field>>()

    fun fields(c: Class<*>): List<Field> = synchronized(this) {
        fieldCache.getOrPut(c) {
            generateSequence<Class<*>>(c) { it.superclass }
                .takeWhile { it != RealmObject::class.java && it != Any::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
                .onEach { it.isAccessible = true }
                .toList()
        }
    }

    fun field(c: Class<*>, name: String): Field = fields(c).firstOrNull { it.name == name }
        ?: throw IllegalArgumentException("Invalid query: field '$name' not found in class '${c.simpleName}'.")

    fun primaryKey(c: Class<*>): Field? = fields(c).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

    fun clear() = synchronized(this) { tables.clear() }

    /**
     * Only holds the store's lock: rows changed before an exception stay changed, whereas Realm's
     * executeTransaction rolls back when its block throws.
     */
    fun <T> transaction(block: () -> T): T = synchronized(this) { block() }

    fun save(obj: Any) = synchronized(this) {
        val row = put(obj, IdentityHashMap())
        if (primaryKey(obj.javaClass) == null) table(obj.javaClass)[Any()] = row
    }

    fun <T> find(c: Class<T>, conditions: List<Pair<Field, Any?>>): List<T> = synchronized(this) {
        val done = IdentityHashMap<Any, Any>()
        table(c).values.filter { matches(it, conditions) }.map { c.cast(read(it, done)) }
    }

    fun delete(c: Class<*>, conditions: List<Pair<Field, Any?>>) = synchronized(this) {
        val gone = Collections.newSetFromMap(IdentityHashMap<Any?, Boolean>())
        table(c).values.removeIf { matches(it, conditions) && gone.add(it) }
        if (gone.isNotEmpty()) {
            val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
            tables.values.forEach { t -> t.values.forEach { unlink(it, gone, seen) } }
        }
    }

    fun rows(className: String): List<Any> = synchronized(this) {
        tables.filterKeys { it.simpleName == className }.values.flatMap { it.values }
    }

    fun initPk(objs: Collection<Any>) = synchronized(this) {
        var next = 0L
        for (o in objs) {
            val pk = primaryKey(o.javaClass) ?: continue
            if (next == 0L) next = (table(o.javaClass).values.maxOfOrNull { (pk.get(it) as Number).toLong() } ?: 0L) + 1
            pk.set(o, if (pk.type == Long::class.javaPrimitiveType || pk.type == Long::class.javaObjectType) next++ else (next++).toInt())
        }
    }

    private fun table(c: Class<*>) = tables.getOrPut(c) { LinkedHashMap() }

    private fun newRow(c: Class<*>): Any = c.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

    private fun matches(row: Any, conditions: List<Pair<Field, Any?>>) = conditions.all { (f, v) ->
        val x = f.get(row)
        if (x is Number && v is Number && x !is Float && x !is Double) x.toLong() == v.toLong() else x == v
    }

    private fun put(obj: Any, done: IdentityHashMap<Any, Any>): Any {
        done[obj]?.let { return it }
        val c = obj.javaClass
        val pk = primaryKey(c)
        // A linked object without a primary key gets a row that only its parent holds, so a find
        // on its class misses it, whereas Realm's copyToRealm stores linked non-embedded objects
        // in their own class table.
        val row = if (pk == null) newRow(c) else table(c).getOrPut(pk.get(obj)) { newRow(c) }
        done[obj] = row
        for (f in fields(c)) f.set(row, copy(f.get(obj)) { put(it, done) })
        return row
    }

    private fun read(row: Any, done: IdentityHashMap<Any, Any>): Any {
        done[row]?.let { return it }
        val copy = newRow(row.javaClass)
        done[row] = copy
        for (f in fields(row.javaClass)) f.set(copy, copy(f.get(row)) { read(it, done) })
        return copy
    }

    private fun copy(v: Any?, model: (Any) -> Any): Any? = when (v) {
        is RealmModel -> model(v)
        is List<*> -> v.mapTo(RealmList<Any?>()) { copy(it, model) }
        is Date -> Date(v.time)
        is ByteArray -> v.copyOf()
        else -> v
    }

    private fun unlink(row: Any, gone: Set<Any?>, seen: MutableSet<Any>) {
        if (!seen.add(row)) return
        for (f in fields(row.javaClass)) when (val v = f.get(row)) {
            is RealmModel -> if (v in gone) f.set(row, null) else unlink(v, gone, seen)
            is MutableList<*> -> {
                v.removeAll { it in gone }
                v.forEach { if (it is RealmModel) unlink(it, gone, seen) }
            }
        }
    }
}
