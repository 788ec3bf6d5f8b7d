/*
 * Handles the answer to a server-error alert. Confirming first sends the debug file through
 * DebugHelper using the dialog's context, and in both cases the error callback is finished
 * afterwards.
 */
package com.jalneto.firstaudit.utility

import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.DebugHelper

internal class ServerErrorAlertCallBack(private val dialog: AlertDialogUtility,
                                        private val alertDialog: AlertDialogUtility,
                                        private val volleyError: String,
                                        private val handelErrorCallBack: WebService.HandelErrorCallBack
)
    : AlertDialogUtility.AlertCallBack {

    override fun confirmAlertOnBottomClick(confirm: Boolean) {
        if (confirm) {
            DebugHelper.sendDebugFile(dialog.context)
        }
        handelErrorCallBack.handelFinish()
    }
}
