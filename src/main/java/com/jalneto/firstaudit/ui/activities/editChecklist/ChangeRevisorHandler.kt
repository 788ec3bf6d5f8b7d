/*
 * Lets the user choose a different revisor for a question when it is editable, and otherwise shows
 * a notice that names the auditor. The interactor first supplies the revisor names and the index
 * that is currently selected. Only then is a text snackbar built from them, stored on the
 * presenter and shown. Confirming sends the picked index and the callback's date to changeRevisor
 * with the last flag true. The component that call returns is handed to presenter.updateView.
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

internal class ChangeRevisorHandler (private val presenter: EditChecklistPresenter,
                                     private val item: RevisorViewType) : Function2<Boolean, String, Unit> {


    override fun invoke(isEditable: Boolean, auditorName: String) {

        Log.d("questionEditable", "changeRevisor, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")

        if (isEditable) {

            // Everything below runs inside this callback, so no snackbar appears until the
            // interactor has delivered the list and the index.
            presenter.interactor.getSnackBarRevisor(presenter.assignmentId, item) { revisorList, selectedRevisorIndex ->

                val snackTitle = presenter.activity.string(R.string.snackTitleRevisorLabel)
                // The snackbar takes an array, so the list is copied into one.
                // selectedRevisorIndex is passed as its default index, so position 1 refers to the
                // second name in this array.
                val revisorsArray: Array<String> = revisorList.toTypedArray()
                val type: SnackBarType = SnackBarType.TEXT


                val view = presenter.activity.window.decorView.findViewById<View>(de.mcr.checklist.R.id.editChecklistContainer)

                presenter.questionSnackBar = QuestionSnackBar.make(
                                view = view, contentList = revisorsArray, defaultValueIndex = selectedRevisorIndex,
                                title = snackTitle, type = type, context = presenter.activity,
                                callback = object: SnackBarCallback {
                             override fun confirmOnClick(index: Int, endDate: Date?) {
                                 Log.d("changeQuestion", "changeRevisor: $index")
                                 // The last argument true sets this call apart from the date
                                 // handler, which passes false to the same interactor method.
                                 presenter.interactor.changeRevisor(presenter.isRequiredQuestions, presenter.assignmentId, item.questionID(), index, endDate, true) {changedComponent ->
                                     presenter.updateView(changedComponent, null, null)
                                 }
                             } }
                        )
                        presenter.questionSnackBar?.show()

            }
        }
        else{
            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }
}
