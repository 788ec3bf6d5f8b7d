/*
 * Restricts a Realm query on FAAssignment to the one id carried by the given DeleteAssignmentTask.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAAssignment
import io.realm.RealmQuery

class DeleteAssignmentQuery(val task: DeleteAssignmentTask): (RealmQuery<FAAssignment>) -> Unit {

    override fun invoke(query: RealmQuery<FAAssignment>) {
        query.equalTo("id", task.assignmentId)
    }
}
