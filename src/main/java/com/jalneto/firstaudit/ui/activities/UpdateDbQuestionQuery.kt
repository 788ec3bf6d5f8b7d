/*
 * Filters a Realm FAQuestion query to records whose questionID equals that of the question given
 * at construction.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAQuestion
import io.realm.RealmQuery

class UpdateDbQuestionQuery(private val question: FAQuestion) : (RealmQuery<FAQuestion>) -> Unit {
    override fun invoke(query: RealmQuery<FAQuestion>) {
        query.equalTo("questionID", question.questionID)
    }
}
