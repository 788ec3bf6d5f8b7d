/*
 * Receives an optional bitmap and a flag saying whether the question can be changed directly, and
 * applies the change to the parent QuestionChangeAction's item. If the change is allowed, the
 * bitmap goes straight to presenter.changeQuestion. Otherwise the user must confirm the
 * checklist_alertBody_clear message before the same change is applied.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.graphics.Bitmap
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.helper.AlertDialogUtility

internal class QuestionChangeBitmapCallback(private val parent: QuestionChangeAction): Function2<Bitmap?, Boolean, Unit> {

    override fun invoke(bitmap: Bitmap?, canChange: Boolean) {
        if (canChange) {
            parent.presenter.changeQuestion(parent.item, bitmap)
        } else {
            val utility = AlertDialogUtility(parent.presenter.activity)
            // Any dialog this new utility reports as showing is dismissed before the confirmation
            // dialog opens.
            utility.dialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
            utility.alertConfirmMessage(R.string.Dashboard_alertTitle_notice, messageResource = R.string.checklist_alertBody_clear, callBack = object : AlertDialogUtility.AlertCallBack {
                override fun confirmAlertOnBottomClick(confirm: Boolean) {
                    if (confirm) {
                        parent.presenter.changeQuestion(parent.item, bitmap)
                    }
                }
            })
        }
    }
} //Question Change Bitmap Callback
