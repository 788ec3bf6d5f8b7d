/*
 * Runs on the result of required-question validation before finishing. With a notice, it marks
 * that required questions remain and shows the text. Otherwise it clears that mark, stamps the
 * assignment and opens the finish screen with the assignment id.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.vicpin.krealmextensions.createOrUpdate
import org.jetbrains.anko.startActivity

internal class FinalizeValidationCallback(
    private val assignment: FAAssignment,
    private val activity: AssignmentDetailViewActivity
): (String, Boolean) -> Unit {

    override operator fun invoke(questionDescriptionsTxt: String, showNotice: Boolean) {
        if (showNotice) {
            activity.isRequiredQuestions = true
            AlertDialogUtility(activity).showMessage(R.string.noticeLabel, message = questionDescriptionsTxt)
        } else {
            activity.isRequiredQuestions = false
            // Zero means no time has been recorded yet, so an earlier stamp is kept when
            // finalizing is repeated.
            if (assignment.timeStamp == 0L) {
                assignment.timeStamp = System.currentTimeMillis()
                assignment.createOrUpdate()
            }
            activity.startActivity<FinishChecklistViewActivity>("AssignmentID" to assignment.id)
        }
    }
}
