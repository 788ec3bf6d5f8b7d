/*
 * Handles the server reply to a collaborative check-out. On a successful reply that carries an
 * assignment, it replaces the local assignment with one built from that reply, attaches it to the
 * user, saves, and starts the image download. Any other parsed reply closes the loading screen and
 * shows an error from the status code. A parse failure offers to send the debug file, and a
 * network failure only closes the loading screen.
 */
package com.jalneto.firstaudit.ui.activities

import android.util.Log
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.CollaborativeAssignmentMapper
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.cascadeDelete
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.createOrUpdate

internal class CheckOutCallback(
    private val user: FAUser,
    private val assignment: FAAssignment,
    private val activity: AssignmentDetailViewActivity
): WebService.CollaborativeCallback {

    override fun onSuccess(dataString: String) {
        // This marker is written before parsing, so the debug file shows where each check-out
        // reply begins.
        debugFile.appendText("******************* CheckOutSuccess *******************\n")
        try {
            val jsonResponse: CollaborativeAssignmentMapper = Gson().fromJson(dataString, CollaborativeAssignmentMapper::class.java)
            // Both conditions are required: a success flag with no assignment falls through to the
            // error branch.
            if (jsonResponse.success && jsonResponse.assignment != null) {
                // The old local copy and its children are deleted before the new one is added, so
                // the user keeps only the server's version.
                assignment.cascadeDelete()

                val checkOutAssignment = AssignmentHelper.createCollaborativeAssignment(jsonResponse.assignment)
                user.faAssignment.add(checkOutAssignment)
                user.createOrUpdate()

                // The loading screen stays open here because the image download continues the
                // flow.
                activity.downloadAllImageFor(checkOutAssignment)
            } else {
                activity.hideLoadingScreen()
                val errorMsg = AssignmentHelper.getCollaborativeErrorMessageFor(activity, jsonResponse.statusCode, jsonResponse.auditor)
                AlertDialogUtility(activity).showMessage(R.string.noticeLabel, message = errorMsg)
            }
        } catch (error: JsonSyntaxException) {
            Log.d("collaborative", error.toString())
            DebugHelper.writeExceptionError("onButtonCheckOutClick", dataString, error.toString())
            activity.hideLoadingScreen()
            AlertDialogUtility(activity).alertConfirmMessage(R.string.connectionError,
                    message = activity.getString(R.string.connectionErrorSendEmailMessage, error.toString()),
                    callBack = object : AlertDialogUtility.AlertCallBack {
                        override fun confirmAlertOnBottomClick(confirm: Boolean) {
                            if (confirm) {
                                DebugHelper.sendDebugFile(activity)
                            }
                        }
                    })
        }
    }

    override fun onFailed(volleyError: VolleyError) {
        activity.hideLoadingScreen()
    }
}
