/*
 * Processes the server reply to a collaborative send by parsing it into
 * CollaborativeCheckInOutCompletedMapper. When success is true, the assignment is marked as
 * checked out, its state is set to "verschickt", it is stored, and the activity is redrawn. A
 * false success shows a notice chosen from statusCode and auditor. Unparseable JSON is logged,
 * written to the debug record, and leads to a dialog offering to send the debug file. A Volley
 * error only hides the loading screen.
 */
package com.jalneto.firstaudit.ui.activities

import android.util.Log
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.CollaborativeCheckInOutCompletedMapper
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.createOrUpdate

internal class UploadImageSentCallback(val activity: AssignmentDetailViewActivity, val faAssignment: FAAssignment) : WebService.CollaborativeCallback {

    override fun onSuccess(dataString: String) {

        try {
            Gson().fromJson(dataString, CollaborativeCheckInOutCompletedMapper::class.java).apply {
                if (success) {
                    // Both fields change inside one apply before a single createOrUpdate, so the
                    // stored record and the redrawn view see them together.
                    faAssignment.apply {
                        isCheckedOut = true
                        state = "verschickt"
                        createOrUpdate()
                    }
                    activity.reConfigureView()
                    activity.hideLoadingScreen()
                } else {
                    // The loading screen is removed before the notice so the notice is visible.
                    activity.hideLoadingScreen()
                    AlertDialogUtility(activity).showMessage(R.string.noticeLabel, message = AssignmentHelper.getCollaborativeErrorMessageFor(activity, statusCode, auditor))
                }
            }
        } catch (e: JsonSyntaxException) {
            Log.d("collaborative", e.toString())
            // The raw response is kept with the exception text in the debug record.
            DebugHelper.writeExceptionError("isUploadImageCompleted", dataString, e.toString())
            activity.hideLoadingScreen()
            AlertDialogUtility(activity).alertConfirmMessage(R.string.connectionError,
                    message = activity.getString(R.string.connectionErrorSendEmailMessage, e.toString()),
                    callBack = object : AlertDialogUtility.AlertCallBack {
                        override fun confirmAlertOnBottomClick(confirm: Boolean) {
                            if (confirm) {
                                DebugHelper.sendDebugFile(activity)
                            }
                        }
                    })
        }
    }

    /**
     * A network error gives no message; the loading screen is simply dismissed.
     */
    override fun onFailed(volleyError: VolleyError) {
        activity.hideLoadingScreen()
    }
}
