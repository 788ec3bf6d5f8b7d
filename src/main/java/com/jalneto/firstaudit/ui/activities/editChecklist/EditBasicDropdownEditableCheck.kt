/*
 * Runs once the editability of a text-answer question is known. If the question is editable, it
 * asks the interactor for the question text, its answer options and the current index, and shows a
 * text-type QuestionSnackBar in the editChecklistContainer view. The index the user confirms goes
 * back to the presenter as a ChangeComponent. If the question is not editable, it shows a notice
 * naming auditorName.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.questionsSnackbar.QuestionSnackBar
import com.jalneto.firstaudit.questionsSnackbar.SnackBarCallback
import com.jalneto.firstaudit.questionsSnackbar.SnackBarType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import java.util.Date

internal class EditBasicDropdownEditableCheck(private val presenter: EditChecklistPresenter, private val item: TextAnswerViewType): Function2<Boolean, String, Unit> {

    override fun invoke(isEditable: Boolean, auditorName: String) {
        Log.d("questionEditable", "editBasicDropdownQuestion, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")
        if (isEditable) {
            presenter.interactor.getSnackBarQuestion(item) { question, answers, index ->
                presenter.questionSnackBar = QuestionSnackBar.make(presenter.activity.window.decorView.findViewById(de.mcr.checklist.R.id.editChecklistContainer), answers.toTypedArray(), index, type = SnackBarType.TEXT, title = question, context = presenter.activity, callback = object : SnackBarCallback {
                    override fun confirmOnClick(index: Int, endDate: Date?) {
                        Log.d("snackBar", "select index: $index, endDate: $endDate")
                        // Sends the chosen index itself with an empty second argument and the
                        // fixed string "1". EditDropdownEditableCheck instead sends the answer
                        // text.
                        presenter.questionChange(ChangeComponent(item.questionID(), "", index, "1"))
                    }
                })
                presenter.questionSnackBar?.show()
            }
        } else {
            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }
}
