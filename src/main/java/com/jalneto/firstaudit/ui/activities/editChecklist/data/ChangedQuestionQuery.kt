/*
 * Realm filter for FAQuestion queries that adds one exact equality on the questionID field, with
 * the field name taken from the property reference.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.FAQuestion
import io.realm.RealmQuery

/**
 * Narrows an FAQuestion query to the question named by changeComponent.questionId.
 */
internal class ChangedQuestionQuery(private val changeComponent: ChangeComponent)
    : (RealmQuery<FAQuestion>) -> Unit {

    override fun invoke(query: RealmQuery<FAQuestion>) {
        query.equalTo(FAQuestion::questionID.name, changeComponent.questionId)
    }
}
