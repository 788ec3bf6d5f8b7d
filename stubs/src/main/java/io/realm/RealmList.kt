// Stands in for io.realm.RealmList: a plain list of values or linked objects.
package io.realm

class RealmList<E> : ArrayList<E>()
