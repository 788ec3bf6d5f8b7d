/*
 * Realm record for one checklist entry, keyed by a random UUID string, owning its answers and
 * dependencies as RealmLists. Non-null text fields default to empty strings, while deficiency and
 * the value bounds stay null until set. Visibility, editability and the comment and photo fields
 * start enabled, and the required flags start off.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.UUID

open class FAQuestion : RealmObject() {

    @PrimaryKey
    var questionID: String = UUID.randomUUID().toString()

    var type: String = ""

    var commentary: String = ""

    var sortNumber: Int = 0

    var faAnswers: RealmList<FAAnswer> = RealmList()

    var infoBox: String = ""

    var infoBoxUrl: String = ""

    var isVisible: Boolean = true

    var isRequired: Boolean = false

    var globalSignature: String = ""

    var translation: String? = null

    var preDefinedAnswer: String = ""

    var faDependencies: RealmList<FADependency> = RealmList()

    var isVisibleForDependency: Boolean = true

    var dropdownDataSetValues: RealmList<String> = RealmList()

    var isRequiredPhoto: Boolean = false

    var isNewAdded: Boolean = false

    var showCommentField: Boolean = true

    var showPhotoField: Boolean = true

    var deficiency: Int? = null

    var valueMax: Float? = null

    var valueMin: Float? = null

    var auditorName: String = ""

    var isEditable: Boolean = true
}
