/*
 * Builds the PDF preview from an HTML template held in activity.htmlTemplate. It reads the stored
 * template preference first and falls back to the bundled PDFTemplate.html asset when that is
 * empty. It runs as an Anko async block: the loading screen is posted to the UI thread,
 * prepareHTML runs on the background thread, and then the WebView setup and hiding of the loading
 * screen are posted. prepareHTML and initializeWebViewSendPdf share the template through that
 * field.
 */
package com.jalneto.firstaudit.ui.activities

import android.util.Log
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.sharedPrefs
import java.io.BufferedReader
import java.io.InputStreamReader
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.activityUiThread

internal class PreparePdfPreviewTask(private val activity: PDFPreviewViewActivity) : (AnkoAsyncContext<PDFPreviewViewActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<PDFPreviewViewActivity>) {
        activity.htmlTemplate = sharedPrefs.getValue(sharedPrefs.keyPdfTemplate, "") as String
        if (activity.htmlTemplate.isNotEmpty()) {
            /**
             * Prepare a HTML file for generating a PDF
             */
            asyncContext.activityUiThread { activity.showLoadingScreen(activity.string(R.string.login_label_loading), color = configurationModules.colors.c2) }
            // prepareHTML runs on the background thread. Only the loading screen and the WebView
            // setup are posted to the UI thread.
            activity.prepareHTML()
            asyncContext.activityUiThread {
                activity.initializeWebViewSendPdf(activity.htmlTemplate)
                activity.hideLoadingScreen()
            }
        } else {
            // Reached only when the preference is empty; use closes the reader after the whole
            // asset is read as text, and the result replaces htmlTemplate before it is checked
            // again.
            activity.htmlTemplate = activity.application.assets.open("PDFTemplate.html").bufferedReader().use { reader -> reader.readText() }
            if (activity.htmlTemplate.isNotEmpty()) {
                /**
                 * Prepare a HTML file for generating a PDF
                 */
                asyncContext.activityUiThread { activity.showLoadingScreen(activity.string(R.string.login_label_loading), color = configurationModules.colors.c2) }
                activity.prepareHTML()
                asyncContext.activityUiThread {
                    activity.initializeWebViewSendPdf(activity.htmlTemplate)
                    activity.hideLoadingScreen()
                }
            } else {
                // With both sources empty, no loading screen was shown, so there is nothing to
                // hide; only a debug log is written and the preview is never built.
                Log.d("PDFTemplate", "isEmpty")
            }
        }
    }
}
