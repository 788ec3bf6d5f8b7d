/*
 * Narrows a Realm query over FAAnswer objects to the answer whose answerId equals the componentId
 * of the ChangeComponent it was built with.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.FAAnswer
import io.realm.RealmQuery

internal class ChangedAnswerQuery(private val globalSignature: String,
                                  private val changeComponent: ChangeComponent,
                                  private val mvChangeStateViewType: List<Boolean?>,
                                  private val isRequiredQuestions: Boolean)
    : (RealmQuery<FAAnswer>) -> Unit {

    override fun invoke(query: RealmQuery<FAAnswer>) {
        // The field name comes from the property reference, so renaming answerId in FAAnswer
        // renames the queried field along with it.
        query.equalTo(FAAnswer::answerId.name, changeComponent.componentId)
    }
}
