/*
 * When the user confirms the alert, the presenter's interactor deletes the given question and
 * hands the result to a DeleteQuestionCallback bound to the same presenter.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.UtilitiesViewType

/**
 * delete question alert callback
 */
class DeleteQuestionAlertCallback(private val presenter: EditChecklistPresenter, private val item: UtilitiesViewType) : AlertDialogUtility.AlertCallBack {

    override fun confirmAlertOnBottomClick(confirm: Boolean) {
        if (confirm) {
            presenter.interactor.deleteQuestion(item, DeleteQuestionCallback(presenter))
        }
    }
}
