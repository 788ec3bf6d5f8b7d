/*
 * Acts on the answer to an invalid-token alert. The stored auth token is removed in either case.
 * Confirming opens LoginActivity in a new task that clears the current stack, while declining
 * finishes the error callback.
 */
package com.jalneto.firstaudit.utility

import android.content.Intent
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.ui.activities.LoginActivity

internal class InvalidTokenAlertCallBack(private val dialog: AlertDialogUtility,
                                         private val alertDialog: AlertDialogUtility,
                                         private val handelErrorCallBack: WebService.HandelErrorCallBack
)
    : AlertDialogUtility.AlertCallBack {

    override fun confirmAlertOnBottomClick(confirm: Boolean) {
        sharedPrefs.removePref(sharedPrefs.keyAuthToken)
        if (confirm) {
            val intent = Intent(dialog.context, LoginActivity::class.java)
            // Start login in a fresh task, dropping the current back stack
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // handelFinish is not called on this path, so the waiting request's failure callback
            // never fires.
            dialog.context.startActivity(intent)
        } else {
            handelErrorCallBack.handelFinish()
        }
    }
}
