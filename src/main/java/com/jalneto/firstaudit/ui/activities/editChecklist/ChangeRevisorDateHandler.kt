/*
 * Lets the user pick a new end date for a revisor row when the question is editable, and otherwise
 * shows a notice that names the auditor. The handler is called with the editability flag and the
 * auditor name. On the editable path it builds a date snackbar seeded from the row's stored end
 * date, stores it on the presenter and shows it. Confirming sends the chosen date to the
 * interactor's changeRevisor with the last flag false. The component that call returns is then
 * passed to presenter.updateView as its first argument.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import android.view.View
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.questionsSnackbar.QuestionSnackBar
import com.jalneto.firstaudit.questionsSnackbar.SnackBarCallback
import com.jalneto.firstaudit.questionsSnackbar.SnackBarType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.RevisorViewType
import java.util.Date

internal class ChangeRevisorDateHandler (private val presenter: EditChecklistPresenter,
                                         private val item: RevisorViewType) : Function2<Boolean, String, Unit> {


    override fun invoke(isEditable: Boolean, auditorName: String) {

        Log.d("questionEditable", "changeRevisorDate, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")

        Log.d("questionEditable", "changeRevisorDate, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")

        if (isEditable) {

            val snackTitle = presenter.activity.string(R.string.snackTitleDateLabel)
            val type: SnackBarType = SnackBarType.DATE
            // With no stored end date, the picker opens on the current moment instead.
            val dateValue = item.data().revisorEndDate ?: Date()

            val view = presenter.activity.window.decorView.findViewById<View>(de.mcr.checklist.R.id.editChecklistContainer)

            // contentList is null because a date picker offers no list entries. The callback's
            // index is forwarded to changeRevisor unchanged, together with the picked date.
            presenter.questionSnackBar = QuestionSnackBar.make(
                    view = view, contentList = null, defaultValueDate = dateValue,
                    title = snackTitle, type = type, context = presenter.activity,
                    callback = object: SnackBarCallback {
                        override fun confirmOnClick(index: Int, endDate: Date?) {
                            Log.d("changeQuestion", "changeRevisorDate endDate: $endDate")
                            // The row's question id and the presenter's assignment and
                            // required-questions flag identify what changes.
                            presenter.interactor.changeRevisor(presenter.isRequiredQuestions, presenter.assignmentId,  item.questionID(), index, endDate, false) {changedComponent ->
                                presenter.updateView(changedComponent, null, null)
                            } } }
            )

            presenter.questionSnackBar?.show()
        }
        else{
            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }

    }
}
