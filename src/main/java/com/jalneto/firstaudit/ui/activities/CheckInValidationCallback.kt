/*
 * Runs after check-in validation: if there is a notice it only shows the text, otherwise it
 * uploads the assignment and then its pending images. The upload first posts the check-in data,
 * unless the assignment is already marked as uploaded. Each image that is not yet uploaded, under
 * the first answer of each question, is then collected and handed to the activity's
 * isUploadImageCompleted. The callback shares state with the activity: its identifier and its
 * image counters, which are reset here before each image run.
 */
package com.jalneto.firstaudit.ui.activities

import android.util.Log
import androidx.preference.PreferenceManager
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.CollaborativeCheckInOutCompletedMapper
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.loadingScreenChangInfo
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.createOrUpdate

/**
 * isFinish is not read here and is only passed on to isUploadImageCompleted.
 */
internal class CheckInValidationCallback(
    private val assignment: FAAssignment,
    private val activity: AssignmentDetailViewActivity,
    private val isFinish: Boolean
): (String, Boolean) -> Unit {

    /**
     * When showNotice is true, validation produced text for the user, so nothing is uploaded and
     * no loading screen is shown.
     */
    override operator fun invoke(questionDescriptionsTxt: String, showNotice: Boolean) {
        if (showNotice) {
            AlertDialogUtility(activity).showMessage(R.string.noticeLabel, message = questionDescriptionsTxt)
        } else {
            activity.showLoadingScreen(
                    activity.string(R.string.login_label_loading), "Upload Data", "",
                    configurationModules.colors.c2
            )

            // An empty string is used when no token is stored, and the same token is used for both
            // the check-in post and the image upload.
            val token = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String

            // Every image identifier built below starts with this value, so it must exist before
            // collection; it is created once and then reused on later runs.
            if (activity.identifier.isEmpty()) {
                activity.identifier = activity.createIdentifier()
            }

            // This flag lets a later run skip the check-in post and retry only the images, once
            // the data has already reached the server.
            if (!assignment.isDataUploaded) {

                // A null result means there is nothing to post, so the loading screen is closed
                // and the flow stops.
                val postData = AssignmentHelper.checkInAssignment(assignment)
                if (postData != null) {
                    val connectionURL = PreferenceManager.getDefaultSharedPreferences(activity)
                        .getString(activity.string(R.string.connection), "")!!
                    // For example, a stored connection value X and assignment id 5 give
                    // X/web/v2/appconnect/checkInAssignment/5.
                    val url = "$connectionURL/web/v2/appconnect/checkInAssignment/${assignment.id}"

                    WebService.sendChecklist(activity, url, postData, assignment.id, token,
                        object : WebService.SendChecklistCallBack {
                            override fun fetchSuccess(dataString: String, id: String) {
                                Log.d("toJson", dataString)
                                try {
                                    val response = Gson().fromJson(dataString, CollaborativeCheckInOutCompletedMapper::class.java)
                                    if (response.success) {
                                        // The flag is saved before image upload starts, so if
                                        // images fail, the next run goes through the else branch
                                        // and does not post again.
                                        assignment.isDataUploaded = true
                                        assignment.createOrUpdate()

                                        activity.loadingScreenChangInfo(null, "Upload Images", "0%")

                                        val uploadInformation = arrayListOf<ImageInformation>()
                                        // The counters are reset so that totals from a previous
                                        // run do not mix with this one.
                                        activity.imageUploadedCount = 0
                                        activity.imageUploadedSuccess = 0
                                        activity.imageUploadedFailed = 0

                                        // Images not yet uploaded, named after checklist, question and image index
                                        assignment.faChecklist?.faQuestions?.map {
                                            // Only the first answer of each question is checked,
                                            // and questions without answers add nothing.
                                            val answer = it.faAnswers.getOrNull(0)
                                            answer?.let { faAnswer ->
                                                faAnswer.faImage?.mapIndexed { indexImage, faImage ->
                                                    if (!faImage.isUploaded) {
                                                        // With identifier ABC, checklist 7, question
                                                        // sortNumber 3 and image index 1, this gives
                                                        // ABC_e7_q3_i1; the index counts uploaded images
                                                        // too, so names stay stable across retries.
                                                        val identifier = activity.identifier + "_e" + assignment.checkListId +
                                                                "_q" + it.sortNumber + "_i" + indexImage
                                                        uploadInformation.add(ImageInformation(faImage, identifier, it.questionID))
                                                    }
                                                }
                                            }
                                        }
                                        activity.imageUploadedCount = uploadInformation.size
                                        // This is called even when the list is empty, so the
                                        // activity decides how to finish.
                                        activity.isUploadImageCompleted(assignment, uploadInformation, token, isFinish)
                                    } else {
                                        // The server answered but refused; the message is built
                                        // from its status code and auditor.
                                        activity.hideLoadingScreen()
                                        val errorMsg = AssignmentHelper.getCollaborativeErrorMessageFor(activity, response.statusCode, response.auditor)
                                        AlertDialogUtility(activity).showMessage(R.string.noticeLabel, message = errorMsg)
                                    }
                                } catch (error: JsonSyntaxException) {
                                    // An unparsable reply is logged and written to the debug
                                    // record, and the user may choose to email the debug file.
                                    Log.d("collaborative", error.toString())
                                    DebugHelper.writeExceptionError("onButtonCheckInClick", dataString, error.toString())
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

                            // On a network failure the loading screen is only hidden and no
                            // message is shown.
                            override fun fetchFailed(volleyError: VolleyError, id: String) {
                                activity.hideLoadingScreen()
                            }
                        })
                } else {
                    activity.hideLoadingScreen()
                }
            } else {
                // The data is already on the server, so this branch repeats the image collection
                // without any network post.
                val uploadInformation = arrayListOf<ImageInformation>()
                activity.imageUploadedCount = 0
                activity.imageUploadedSuccess = 0
                activity.imageUploadedFailed = 0

                assignment.faChecklist?.faQuestions?.map {
                    val answer = it.faAnswers.getOrNull(0)
                    answer?.let { faAnswer ->
                        faAnswer.faImage?.mapIndexed { indexImage, faImage ->
                            if (!faImage.isUploaded) {
                                val identifier = activity.identifier + "_e" + assignment.checkListId +
                                        "_q" + it.sortNumber + "_i" + indexImage
                                uploadInformation.add(ImageInformation(faImage, identifier, it.questionID))
                            }
                        }
                    }
                }
                activity.imageUploadedCount = uploadInformation.size
                activity.isUploadImageCompleted(assignment, uploadInformation, token, isFinish)
            }
        }
    }
}
