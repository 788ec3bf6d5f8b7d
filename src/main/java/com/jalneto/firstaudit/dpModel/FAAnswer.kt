/*
 * Realm-persisted answer record; each new instance gets a random UUID primary key, and its images,
 * revisor and end date link to related data.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date
import java.util.UUID

open class FAAnswer : RealmObject() {

    @PrimaryKey
    var answerId: String = UUID.randomUUID().toString()

    var answer: String = ""

    var preDefinedAnswer: String = ""

    var name: String = ""

    var faImage: RealmList<FAImage> = RealmList()

    var revisor: FARevisor? = null

    var revisorEndDate: Date? = null
}
