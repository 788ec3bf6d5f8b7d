package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.configurationModules

/**
 * Callback taking whether the question is editable and who is editing it; only an editable
 * question is changed, otherwise a notice names that auditor.
 */
class QuestionChangeAction(val presenter: EditChecklistPresenter, val item: ChangeComponent) : (Boolean, String) -> Unit {

    override fun invoke(isEditable: Boolean, auditorName: String) {
        Log.d("questionEditable", "questionChange, questionId: ${item.questionId}, isEditable: $isEditable, auditorName: $auditorName")
        if(isEditable) {
            // as soon the global signature module is activated check if this an one of the global signature questions
            if(configurationModules.enabledModules.globalSignatures) {
                // With global signatures enabled, QuestionChangeBitmapCallback handles
                // the result of the shared-signature check.
                presenter.interactor.questionHaveSameGlobalSignatures(item, QuestionChangeBitmapCallback(this))
            } else {
                presenter.changeQuestion(item, null)
            }
        } else {
            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }
}
