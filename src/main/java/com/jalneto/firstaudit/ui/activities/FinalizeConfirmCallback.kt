/*
 * Runs when the user answers the confirm dialog. On yes, it deletes both signature files, clears
 * the signatures, service day and signed flag, saves the assignment and redraws the activity. On
 * no, nothing changes.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.extensions.deleteFileFromDB
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.vicpin.krealmextensions.createOrUpdate
import java.io.File

internal class FinalizeConfirmCallback(
    private val assignment: FAAssignment,
    private val activity: AssignmentDetailViewActivity
): AlertDialogUtility.AlertCallBack {

    override fun confirmAlertOnBottomClick(confirm: Boolean) {
        if (confirm) {
            // orEmpty turns a missing path into an empty one, so File gets a string instead of
            // null.
            deleteFileFromDB(File(assignment.signature1.orEmpty()))
            deleteFileFromDB(File(assignment.signature2.orEmpty()))
            assignment.signature1 = ""
            assignment.signature2 = ""
            assignment.dayOfService = null
            assignment.isSigned = false
            assignment.createOrUpdate()
            activity.reConfigureView()
        }
    }
}
