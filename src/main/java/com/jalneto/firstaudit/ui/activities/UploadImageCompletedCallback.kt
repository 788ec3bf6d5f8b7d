/*
 * Handles the server reply after a collaborative upload by parsing it into
 * CollaborativeCheckInOutCompletedMapper. On success the assignment is marked as no longer checked
 * out, stored, and the activity is redrawn before the loading screen closes. When the server
 * reports failure, a notice is built from statusCode and auditor. Malformed JSON is logged and
 * written to the debug record, and a dialog offers to send the debug file. A Volley failure only
 * hides the loading screen, with no message.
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

internal class UploadImageCompletedCallback(val activity: AssignmentDetailViewActivity, val faAssignment: FAAssignment) : WebService.CollaborativeCallback {

    override fun onSuccess(dataString: String) {

        try {
            // success, statusCode and auditor inside this block are the parsed mapper's
            // properties.
            Gson().fromJson(dataString, CollaborativeCheckInOutCompletedMapper::class.java).apply {
                // The flag is saved before reConfigureView so the redrawn view reads isCheckedOut =
                // false.
                if (success) {
                    faAssignment.apply {
                        isCheckedOut = false
                        createOrUpdate()
                    }
                    activity.reConfigureView()
                    activity.hideLoadingScreen()
                } else {
                    // Hiding the loading screen first keeps the notice visible above it.
                    activity.hideLoadingScreen()
                    AlertDialogUtility(activity).showMessage(R.string.noticeLabel, message = AssignmentHelper.getCollaborativeErrorMessageFor(activity, statusCode, auditor))
                }
            }
        } catch (e: JsonSyntaxException) {
            Log.d("collaborative", e.toString())
            // The unparsed response is stored next to the exception text for later inspection.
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
     * A transport error shows nothing to the user beyond removing the loading screen.
     */
    override fun onFailed(volleyError: VolleyError) {
        activity.hideLoadingScreen()
    }
}
