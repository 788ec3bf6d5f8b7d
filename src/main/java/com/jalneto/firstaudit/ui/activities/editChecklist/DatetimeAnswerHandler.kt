/*
 * Edits a date-time answer through a snackbar picker when the question is editable, and otherwise
 * shows a notice that names the auditor. The stored answer text is parsed with the pattern
 * dd.MM.yyyy HH:mm to seed the picker. The picked date is formatted back with that same pattern,
 * so stored text and picker stay in one format. Confirming always builds a ChangeComponent for
 * this question and component, which presenter.questionChange applies.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import android.view.View
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.extensions.convertDateToString
import com.jalneto.firstaudit.extensions.convertStringToDate
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.questionsSnackbar.QuestionSnackBar
import com.jalneto.firstaudit.questionsSnackbar.SnackBarCallback
import com.jalneto.firstaudit.questionsSnackbar.SnackBarType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import java.util.Date

internal class DatetimeAnswerHandler (private val presenter: EditChecklistPresenter,
                                         private val item: TextAnswerViewType) : Function2<Boolean, String, Unit> {

    override fun invoke(isEditable: Boolean, auditorName: String) {

        Log.d("questionEditable","editDropdownQuestion, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")
        if(isEditable) {

            val snackTitle = presenter.activity.string(R.string.snackTitleDateLabel)
                    // If parsing returns null, the picker starts at the current moment instead.
                    val itemDate = item.data().answer.convertStringToDate("dd.MM.yyyy HH:mm") ?: Date()

                    val type: SnackBarType = SnackBarType.DATE_TIME

                    val view = presenter.activity.window.decorView.findViewById<View>(de.mcr.checklist.R.id.editChecklistContainer)

                    presenter.questionSnackBar = QuestionSnackBar.make(
                            view = view, contentList = null, defaultValueDate = itemDate, title = snackTitle, type = type, context = presenter.activity,
                            callback = object: SnackBarCallback {
                                override fun confirmOnClick(index: Int, endDate: Date?) {
                                    Log.d("snackBar", "select index: $index, endDate: $endDate")
                                    // A null date from the picker still sends a change, but with
                                    // empty text, which clears the answer.
                                    if (endDate != null) {
                                        // Uses the pattern from the parse above: two-digit day and
                                        // month, four-digit year and 24-hour time. A saved answer
                                        // therefore reopens at the same moment.
                                        val localDateStr = endDate.convertDateToString("dd.MM.yyyy HH:mm")
                                        presenter.questionChange(ChangeComponent(
                                                questionId = item.questionID(),
                                                componentId = item.data().id,
                                                change = localDateStr ))
                                    } else {
                                        // This sends the same question and component ids as the
                                        // dated branch, so it targets the same answer.
                                        presenter.questionChange(ChangeComponent(
                                                questionId = item.questionID(),
                                                componentId = item.data().id,
                                                change = "" ))
                                    }
                                }
                            })

                    presenter.questionSnackBar?.show()
        }
        else{
            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }
}
