/*
 * Dialog callback that sends the debug file through DebugHelper, using the given Context, only
 * when the user confirms; declining does nothing.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.Context
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.DebugHelper

internal class CheckInConfirmCallback(val outer: Context) : AlertDialogUtility.AlertCallBack {

    override fun confirmAlertOnBottomClick(confirm: Boolean) {
        if (confirm) {
            DebugHelper.sendDebugFile(outer)
        }
    }
}
