/*
 * Handles the reply for one image upload in the batch that AssignmentSendCallback starts. A reply
 * of exactly "200#X#" plus the image id marks the image uploaded, stores it and counts a success;
 * any other reply or an upload failure counts a failure and leaves the image marked as not
 * uploaded. Every path calls the activity's isUploadImageCompleted with the same list, token and
 * isFinish flag, and updates the loading screen with the percentage from successes plus failures.
 * The success path checks completion before updating progress, the failure path after.
 */
package com.jalneto.firstaudit.ui.activities

import android.util.Log
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.extensions.loadingScreenChangProgress
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.createOrUpdate

class ImageUploadCallback(
        val imageInformation: ImageInformation,
        val activity: AssignmentDetailViewActivity,
        val faAssignment: FAAssignment,
        val accessToken: String,
        val imagesToUpload: ArrayList<ImageInformation>,
        val isFinish: Boolean
) : WebService.UploadImageCallBack {
    override fun uploadSuccess(dataString: String, id: String) {
        Log.d("webservice", "uploadSuccess: $dataString")
        // For imageId "img9" the reply must be exactly "200#X#img9".
        if (dataString == "200#X#${imageInformation.faImage.imageId}") {
            imageInformation.faImage.isUploaded = true
            imageInformation.faImage.createOrUpdate()
            activity.imageUploadedSuccess += 1
            activity.isUploadImageCompleted(
                faAssignment,
                imagesToUpload,
                accessToken,
                isFinish
            )
        } else {
            // The image keeps isUploaded false, so a later send collects it again.
            activity.imageUploadedFailed += 1
            activity.isUploadImageCompleted(
                faAssignment,
                imagesToUpload,
                accessToken,
                isFinish
            )
        }
        // update loading screen
        val percentage = activity.getPercentageImageCount(activity.imageUploadedSuccess + activity.imageUploadedFailed)
        Log.d("webservice", "percentage: $percentage")
        // An empty string from getPercentageImageCount leaves the progress text unchanged.
        if (percentage != "") {
            activity.loadingScreenChangProgress(percentage)
        }
    }

    override fun uploadFailed(volleyError: String, id: String) {
        Log.d("webservice", "uploadFailed: $volleyError")
        activity.imageUploadedFailed += 1
        // update loading screen
        val percentage = activity.getPercentageImageCount(activity.imageUploadedSuccess + activity.imageUploadedFailed)
        Log.d("webservice", "percentage: $percentage")
        if (percentage != "") {
            activity.loadingScreenChangProgress(percentage)
        }
        activity.isUploadImageCompleted(faAssignment, imagesToUpload, accessToken, isFinish)
    }

}
