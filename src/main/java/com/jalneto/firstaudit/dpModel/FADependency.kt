/*
 * Realm record grouping dependency items under a random UUID key, with an integer connection that
 * defaults to 0.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.UUID

open class FADependency : RealmObject() {

    @PrimaryKey
    var dependencyID: String = UUID.randomUUID().toString()

    var connection: Int = 0

    var dependencyItems: RealmList<FADependencyItem> = RealmList()
}
