/*
 * Takes the result of a finalize attempt: the changed components, a text describing questions, and
 * whether required questions remain open. If some remain, it sets the presenter's
 * isRequiredQuestions flag, refreshes the view and shows a message with the text appended. Closing
 * that message scrolls to the first required question. Otherwise it clears the flag and routes to
 * finishing the checklist for assignmentId.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.helper.AlertDialogUtility

/**
 * finalize checklist alert callback, if require question prompt required question
 */
internal class FinalizeChecklistCallback(private val presenter: EditChecklistPresenter): Function3<List<UpdateComponent>, String, Boolean, Unit> {

    override fun invoke(changedComponents: List<UpdateComponent>, questionDescriptionsTxt: String, hasRequiredQuestions: Boolean) {
        if (hasRequiredQuestions) {
            presenter.isRequiredQuestions = true
            presenter.updateView(changedComponents, null, null)
            AlertDialogUtility(presenter.activity).showMessage(R.string.requiredQuestionTitle, message = presenter.activity.resources.getString(R.string.requiredQuestionMessage) + "\n$questionDescriptionsTxt", callBack = object: AlertDialogUtility.AlertCallBack {
                // The confirm value is ignored, so any button scrolls.
                override fun confirmAlertOnBottomClick(confirm: Boolean) {
                    val insertPosition = presenter.interactor.getIndexOfFirstRequiredQuestion()
                    // A result of -1 means no required question was found, so the list is not
                    // scrolled.
                    if (insertPosition != -1) {
                        presenter.view?.scrollAdapterTo(insertPosition)
                    }
                }
            })
        } else {
            presenter.isRequiredQuestions = false
            presenter.router.finishChecklist(presenter.assignmentId)
        }
    }
} //finish checklist Alert Callback
