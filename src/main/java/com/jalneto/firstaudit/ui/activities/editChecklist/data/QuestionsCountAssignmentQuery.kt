/*
 * Narrows a Realm query over FAAssignment objects to the record whose id field equals the
 * assignment id passed to the constructor.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAAssignment
import io.realm.RealmQuery

internal class QuestionsCountAssignmentQuery(private val assignmentId: String)
    : (RealmQuery<FAAssignment>) -> Unit {

    override fun invoke(query: RealmQuery<FAAssignment>) {
        query.equalTo(FAAssignment::id.name, assignmentId)
    }
}
