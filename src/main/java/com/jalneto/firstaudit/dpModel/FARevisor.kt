/*
 * Realm record naming one revisor by username, first and last name, keyed by a random UUID.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.UUID

open class FARevisor : RealmObject() {

    @PrimaryKey
    var revisorID: String = UUID.randomUUID().toString()

    var username: String? = null

    var firstname: String? = null

    var lastname: String? = null
}
