/*
 * Forwards a commentary change to the interactor when the question is editable, together with the
 * presenter's required-questions flag. It then refreshes the view with the components the
 * interactor reports as changed. Otherwise it shows a notice that names the auditor.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.ChangeComponent

internal class CommentaryChangeHandler (private val presenter: EditChecklistPresenter,
                                        private val item: ChangeComponent) : Function2<Boolean, String, Unit> {

    override fun invoke(isEditable: Boolean, auditorName: String) {

        Log.d("questionEditable", "commentaryChange, questionId: ${item.questionId}, isEditable: $isEditable, auditorName: $auditorName")

        if(isEditable) {
            // The changed components go in updateView's first argument, and the other two stay
            // null.
            presenter.interactor.commentaryChange(item,presenter.isRequiredQuestions){changedComponents ->
                presenter.updateView(changedComponents,null,null)}
        }
        else{
            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }
}
