/*
 * Narrows a Realm query over FAQuestion objects to the question whose questionID field equals the
 * question id given at construction.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAQuestion
import io.realm.RealmQuery

internal class GlobalSignatureQuestionQuery(private val questionId: String): (RealmQuery<FAQuestion>) -> Unit {

    override fun invoke(query: RealmQuery<FAQuestion>) {
        query.equalTo(FAQuestion::questionID.name, questionId)
    }
}
