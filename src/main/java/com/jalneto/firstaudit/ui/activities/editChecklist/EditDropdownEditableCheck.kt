/*
 * Handles the editability result for a dropdown text question. If the question is editable, it
 * loads the question, answer options and current index from the interactor and shows a text-type
 * QuestionSnackBar. The confirmed index is turned into answer text, which is sent to the presenter
 * along with the item's data id. If the question is not editable, only a notice naming auditorName
 * is shown.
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

internal class EditDropdownEditableCheck(private val presenter: EditChecklistPresenter, private val item: TextAnswerViewType): Function2<Boolean, String, Unit> {

    override fun invoke(isEditable: Boolean, auditorName: String) {
        Log.d("questionEditable", "editDropdownQuestion, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")
        if (isEditable) {
            presenter.interactor.getSnackBarQuestion(item) { question, answers, index ->
                presenter.questionSnackBar = QuestionSnackBar.make(presenter.activity.window.decorView.findViewById(de.mcr.checklist.R.id.editChecklistContainer), answers.toTypedArray(), index, type = SnackBarType.TEXT, title = question, context = presenter.activity, callback = object : SnackBarCallback {
                    override fun confirmOnClick(index: Int, endDate: Date?) {
                        Log.d("snackBar", "select index: $index, endDate: $endDate")
                        // Index zero or below gives an empty answer, and so does an index past the
                        // end of the list. For example, with three answers, index 2 gives
                        // answers[2] and index 5 gives "".
                        val answerText = if (index <= 0) "" else answers.getOrNull(index) ?: ""
                        presenter.questionChange(ChangeComponent(item.questionID(), item.data().id, change = answerText))
                    }
                })
                presenter.questionSnackBar?.show()
            }
        } else {
            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }
}
