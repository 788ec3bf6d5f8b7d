/*
 * Converts the user's answer to a permission-rationale dialog into Dexter's token decision:
 * confirming resumes the pending permission request, and declining cancels it.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import com.karumi.dexter.PermissionToken
import com.jalneto.firstaudit.helper.AlertDialogUtility

internal class PermissionRationaleCallback(private val token: PermissionToken): AlertDialogUtility.AlertCallBack {

    override fun confirmAlertOnBottomClick(confirm: Boolean) {
        if (confirm) {
            token.continuePermissionRequest()
        } else {
            token.cancelPermissionRequest()
        }
    }
} //Permission Rationale Callback
