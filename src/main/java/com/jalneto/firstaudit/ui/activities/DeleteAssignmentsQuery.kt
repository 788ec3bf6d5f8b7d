/*
 * Builds the filter ConfirmDeleteRunnable uses: assignments held by the activity's user that are
 * not yet deleted and, unless status is "all", are in that state.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAAssignment
import io.realm.RealmQuery

class DeleteAssignmentsQuery(private val runnable: ConfirmDeleteRunnable): (RealmQuery<FAAssignment>) -> Unit {

    override fun invoke(query: RealmQuery<FAAssignment>) {
        query.equalTo("holdByUser", runnable.activity.userName)
        query.equalTo("isDeleted", false)
        if (runnable.activity.status != "all") {
            query.equalTo("state", runnable.activity.status)
        }
    }
}
