/*
 * Handles the server's reply to sending an assignment's checklist data. A reply of exactly
 * "200#X#" plus the assignment id marks the assignment uploaded and stores it, then either gathers
 * the not-yet-uploaded images and passes them to the activity's isUploadImageCompleted, or,
 * without images, sets the state, refreshes the view and hides the loading screen. Any other
 * reply, and any Volley failure, hides the loading screen and shows a no-connection alert with the
 * reply or error appended. The activity's image counters reset here are the ones
 * ImageUploadCallback later increments.
 */
package com.jalneto.firstaudit.ui.activities

import android.util.Log
import com.android.volley.VolleyError
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.loadingScreenChangInfo
import com.jalneto.firstaudit.extensions.loadingScreenChangProgress
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.createOrUpdate

class AssignmentSendCallback(
        val assignment: FAAssignment,
        val uploadImage: Boolean,
        val accessToken: String,
        val activity: AssignmentDetailViewActivity
): WebService.SendChecklistCallBack{
    override fun fetchSuccess(dataString: String, id: String) {
        // Only an exact match counts as success: for assignment id 42 the reply must be
        // "200#X#42", and a reply naming another id shows the alert.
        if (dataString == "200#X#${assignment.id}") {
            assignment.isDataUploaded = true
            assignment.createOrUpdate()
            if (uploadImage) {
                activity.loadingScreenChangInfo(statusMessage = "Upload Images", progressText = "0%")
                // collect all images that still have to be uploaded
                val imageList = arrayListOf<ImageInformation>()
                // Counters are reset before collecting, so counts from an earlier send do not
                // carry into this batch.
                activity.imageUploadedCount = 0
                activity.imageUploadedSuccess = 0
                activity.imageUploadedFailed = 0
                // Only images of each question's first answer are looked at, and questions without
                // answers are skipped by getOrNull.
                assignment.faChecklist?.faQuestions?.forEach { question ->
                    question.faAnswers.getOrNull(0)?.faImage?.forEachIndexed { index, faImage ->
                        if (!faImage.isUploaded) {
                            // generate an id to upload
                            val id =
                                "${activity.identifier}_e${assignment.checkListId}_q${question.sortNumber}_i$index"
                            imageList.add(ImageInformation(faImage, id, question.questionID))
                        }
                    }
                }
                // With no pending images the count is zero and isUploadImageCompleted is still
                // called with an empty list.
                activity.imageUploadedCount = imageList.size
                activity.isUploadImageCompleted(assignment, imageList, accessToken, true)
            } else {
                activity.loadingScreenChangProgress("100%")
                // The state is set here only when no images are sent.
                assignment.state = "verschickt"
                assignment.createOrUpdate()
                activity.reConfigureView()
                activity.hideLoadingScreen()
            }
        } else {
            activity.hideLoadingScreen()
            activity.alertDialogHelper.alertMessage(
                activity,
                "${activity.string(R.string.assignmentDetail_alertBody_noConnection)}\n $dataString",
                activity.string(R.string.assignmentDetail_alertTitle_notice)
            )
        }
    }

    override fun fetchFailed(volleyError: VolleyError, id: String) {
        activity.hideLoadingScreen()
        activity.alertDialogHelper.alertMessage(
            activity,
            "${activity.string(R.string.assignmentDetail_alertBody_noConnection)}\n $volleyError",
            activity.string(R.string.assignmentDetail_alertTitle_notice)
        )
        Log.d("toJson", volleyError.toString())
    }
}
