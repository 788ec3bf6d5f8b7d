/*
 * Narrows a Realm query over FAQuestion objects to the question whose questionID equals the
 * questionId of the stored ChangeComponent.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.FAQuestion
import io.realm.RealmQuery

internal class CommentaryChangeQuestionQuery(private val changeComponent: ChangeComponent)
    : (RealmQuery<FAQuestion>) -> Unit {

    /**
     * questionId is read from changeComponent when invoke runs, not when the object is built.
     */
    override fun invoke(query: RealmQuery<FAQuestion>) {
        query.equalTo(FAQuestion::questionID.name, changeComponent.questionId)
    }
}
