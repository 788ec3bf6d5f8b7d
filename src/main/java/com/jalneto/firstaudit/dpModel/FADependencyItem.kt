/*
 * Realm dependency entry keyed by a random UUID. It holds a nullable question sort number, answer
 * strings, value and operation, plus negative and connection defaulting to 0.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.UUID

open class FADependencyItem : RealmObject() {

    @PrimaryKey
    var dependencyItemID: String = UUID.randomUUID().toString()

    var questionSortNumber: Int? = null

    var answers: RealmList<String> = RealmList()

    var value: String? = null

    var operation: String? = null

    var negative: Int = 0

    var connection: Int = 0
}
