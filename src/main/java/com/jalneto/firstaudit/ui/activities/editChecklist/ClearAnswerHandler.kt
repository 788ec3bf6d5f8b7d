/*
 * Asks the user to confirm clearing an answer before the given ChangeComponent is sent to
 * presenter.questionChange. A question that is not editable gets a notice naming the auditor
 * instead. The change applied is exactly the item passed in, so whatever value it carries is what
 * the presenter receives.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.util.Log
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.helper.AlertDialogUtility

internal class ClearAnswerHandler (private val presenter: EditChecklistPresenter,
                                         private val item: ChangeComponent) : Function2<Boolean, String, Unit> {

    override fun invoke(isEditable: Boolean, auditorName: String) {

        Log.d("questionEditable", "clearAnswer, questionId: ${item.questionId}, isEditable: $isEditable, auditorName: $auditorName")

        if (isEditable) {

            val alertDialogUtility = AlertDialogUtility(presenter.activity)
            // If a dialog held by this utility is already showing, it is dismissed before the
            // confirmation opens, so only one is on screen.
            if (alertDialogUtility.dialog !=null && alertDialogUtility.dialog!!.isShowing) {
                alertDialogUtility.dialog?.dismiss()
            }
            alertDialogUtility.alertConfirmMessage(
                    title = R.string.Dashboard_alertTitle_notice,
                    message = presenter.activity.string(R.string.deleteAnswerAlertMessage),
                    callBack = object : AlertDialogUtility.AlertCallBack {
                        override fun confirmAlertOnBottomClick(confirm: Boolean) {

                            // Declining does nothing, and the answer stays as it was.
                            if (confirm) {
                                presenter.questionChange(item)
                            }
                        }
                    }
            )
        }
        else{
            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }

    }
}
