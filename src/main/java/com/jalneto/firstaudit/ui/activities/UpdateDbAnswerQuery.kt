/*
 * Supplies a Realm query filter matching FAAnswer records whose answerId equals the wrapped
 * answer's answerId.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAAnswer
import io.realm.RealmQuery

class UpdateDbAnswerQuery(private val answer: FAAnswer) : (RealmQuery<FAAnswer>) -> Unit {
    override fun invoke(query: RealmQuery<FAAnswer>) {
        query.equalTo("answerId", answer.answerId)
    }
}
