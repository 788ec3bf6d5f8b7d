// Stands in for io.realm.RealmModel and io.realm.RealmObject, the model base types.
package io.realm

interface RealmModel

abstract class RealmObject : RealmModel
