/*
 * Realm record of a user keyed by username, which defaults to empty, owning a list of assignments.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class FAUser : RealmObject() {

    @PrimaryKey
    var username: String = ""

    var firstname: String = ""

    var lastname: String = ""

    var email: String = ""

    var faAssignment: RealmList<FAAssignment> = RealmList()
}
