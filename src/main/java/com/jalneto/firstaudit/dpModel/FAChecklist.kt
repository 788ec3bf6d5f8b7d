/*
 * Realm record for a checklist, keyed by a random UUID string. It owns its questions and revisors
 * through RealmLists that start empty.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.UUID

open class FAChecklist : RealmObject() {

    @PrimaryKey
    var checklistID: String = UUID.randomUUID().toString()

    var name: String? = null

    var faQuestions: RealmList<FAQuestion> = RealmList()

    var termsPath: String? = ""

    var termsUrl: String? = ""

    var isLocked: Boolean? = null

    var reviseType: Int = 0

    var faRevisors: RealmList<FARevisor> = RealmList()
}
