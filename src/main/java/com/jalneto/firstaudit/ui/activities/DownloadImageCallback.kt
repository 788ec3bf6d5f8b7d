/*
 * Completes one step of an image download sequence. The received bytes are written to a file for
 * the assignment, and the image record's path is set to it and stored. Whether saving succeeds,
 * saving throws, or the fetch fails, control returns to activity.downloadImage with the same list
 * and count, so the activity drives the next download.
 */
package com.jalneto.firstaudit.ui.activities

import android.util.Log
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.extensions.imageFile
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.utility.AttachmentDownloaderWebService
import com.vicpin.krealmextensions.createOrUpdate
import java.io.FileOutputStream

internal class DownloadImageCallback(val imageUrl: String, val image: FAImage, val activity: AssignmentDetailViewActivity, val accessToken: String,
                                     val assignment: FAAssignment, val imagesToDownloadArray: ArrayList<FAImage>, val imageCount: Int)
    : AttachmentDownloaderWebService.CollaborativeDownloaderCallBack {

    override fun fetchSuccess(data: ByteArray) {

        // The file name is the URL's last path segment, e.g. "a/b/photo.jpg" gives "photo.jpg"; a
        // URL without "/" is used whole.
        val fileName = imageUrl.substringAfterLast("/")
        val file = imageFile(assignment.id, fileName)
        try {
            Log.d("Collaborative", "download image success")
            // use closes the stream even if write throws.
            FileOutputStream(file).use { it.write(data) }
            image.apply {
                this.path = file.absolutePath
                createOrUpdate()
            }
        } catch (e: Exception) {
            DebugHelper.writeExceptionError("collaborativeDownloadImage", "", "UNABLE TO Save Attachment FILE: termsUrl, $imageUrl, $e")
            Log.d("Collaborative", "UNABLE TO Save Attachment FILE: termsUrl, $imageUrl, $e")
        }

        activity.downloadImage(assignment, imagesToDownloadArray, imageCount)

    }

    /**
     * A failed fetch leaves the image untouched but still continues the sequence.
     */
    override fun fetchFailed(errorString: String) {
        activity.downloadImage(assignment, imagesToDownloadArray, imageCount)
    }
}
