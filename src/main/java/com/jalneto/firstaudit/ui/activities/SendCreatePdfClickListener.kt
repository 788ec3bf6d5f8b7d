/*
 * Click handler that creates the PDF for the activity's current assignment checklist and does
 * nothing when the assignment or checklist is null. When the terms module is enabled and the
 * checklist has a terms URL but no local terms file, it downloads the terms first while connected.
 * The download result goes back through the activity's fetchAttachmentSuccess or
 * fetchAttachmentFailed instead of createPDF. The local downloadingTerms flag decides whether
 * createPDF runs directly here.
 */
package com.jalneto.firstaudit.ui.activities

import android.view.View
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.extensions.toast
import com.jalneto.firstaudit.utility.AttachmentDownloaderWebService
import java.io.File

internal class SendCreatePdfClickListener(private val activity: PDFPreviewViewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        var downloadingTerms = false
        activity.faAssignment?.let { localFaAssignment ->
            val localChecklist = localFaAssignment.faChecklist
            if (localChecklist != null) {
                /**
                 * if enableTermsForChecklist == false createPDF is called directly
                 */
                if (configurationModules.enabledModules.enableTermsForChecklist) {
                    val urlTerms = localChecklist.termsUrl
                    val pathTerms = localChecklist.termsPath
                    // A set path whose file is gone counts as missing, so the terms are downloaded
                    // again.
                    val termsExists = (!pathTerms.isNullOrEmpty() && File(pathTerms).exists())
                    if (!urlTerms.isNullOrEmpty() && !termsExists) {
                        if (activity.isConnected()) {
                            activity.showLoadingScreen(
                                message = activity.string(R.string.login_label_loading),
                                statusMessage = "download terms",
                                color = configurationModules.colors.c2
                            )
                            // Set before the download starts so the check below skips createPDF
                            // while the download is pending.
                            downloadingTerms = true
                            AttachmentDownloaderWebService.downloadTermsChecklistFile(activity, urlTerms, localChecklist,
                                activity.accessToken, object : AttachmentDownloaderWebService.AttachmentDownloaderCallBack {
                                override fun fetchSuccess(attachmentPath: String, forUserFile: Boolean) {
                                    activity.fetchAttachmentSuccess(attachmentPath, forUserFile)
                                }
                                override fun fetchFailed(errorString: String, forUserFile: Boolean) {
                                    activity.fetchAttachmentFailed(errorString, forUserFile)
                                }
                            })
                        } else {
                            // Offline with missing terms, the flag stays false and createPDF still
                            // runs below without the terms file.
                            activity.toast("es gibt terms aber kein Internet")
                        }
                    }
                }

                if (!downloadingTerms) {
                    // With the terms module disabled and termsPath null, for example, this calls
                    // createPDF with an empty string.
                    activity.createPDF(localChecklist.termsPath ?: "")
                }
            }
        }
    }
}
