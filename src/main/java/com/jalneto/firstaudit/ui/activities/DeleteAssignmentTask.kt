/*
 * Background job that deletes one assignment. It shows the loader on the UI thread, looks the
 * assignment up by id and cascade-deletes it if found, then hides the loader and rebuilds the
 * list.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.cascadeDelete
import com.vicpin.krealmextensions.queryFirst
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.activityUiThread

class DeleteAssignmentTask(val activity: DashboardActivity, val assignmentId: String): (AnkoAsyncContext<DashboardActivity>) -> Unit {

    override fun invoke(task: AnkoAsyncContext<DashboardActivity>) {
        task.activityUiThread(
            ShowDeleteLoading(this)
        )
        val assignment = FAAssignment().queryFirst(
            DeleteAssignmentQuery(this)
        )
        // An unknown id is not an error, and the loader still closes.
        if (assignment != null) {
            assignment.cascadeDelete()
        }
        task.activityUiThread(
            HideDeleteLoading(this)
        )
    }
}
