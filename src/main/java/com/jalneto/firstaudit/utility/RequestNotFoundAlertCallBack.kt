/*
 * Whichever button the user presses on the not-found alert, it finishes the pending error callback
 * so the caller's failure path can run.
 */
package com.jalneto.firstaudit.utility

import com.jalneto.firstaudit.helper.AlertDialogUtility

internal class RequestNotFoundAlertCallBack(private val alertDialog: AlertDialogUtility,
                                         private val handelErrorCallBack: WebService.HandelErrorCallBack
)
    : AlertDialogUtility.AlertCallBack {

    override fun confirmAlertOnBottomClick(confirm: Boolean) {
        handelErrorCallBack.handelFinish()
    }
}
